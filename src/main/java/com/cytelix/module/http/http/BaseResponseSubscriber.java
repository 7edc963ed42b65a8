package com.cytelix.module.http.http;

import android.widget.Toast;

import java.io.IOException;

import rx.Subscriber;

/**
 * Receives one unwrapped server answer: responseOnNext with the data, or responseOnError with a
 * message; requestComplete follows either. With showErrorToast the message is also toasted.
 */
public abstract class BaseResponseSubscriber<T> extends Subscriber<T> {

    private final boolean showErrorToast;

    public BaseResponseSubscriber() {
        this(false);
    }

    public BaseResponseSubscriber(boolean showErrorToast) {
        this.showErrorToast = showErrorToast;
    }

    public abstract void responseOnNext(T t);

    public void responseOnError(String message) {
        if (showErrorToast && message != null && HttpClient.INSTANCE.getContext() != null) {
            Toast.makeText(HttpClient.INSTANCE.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void requestComplete() {
    }

    @Override
    public void onNext(T t) {
        responseOnNext(t);
    }

    @Override
    public void onError(Throwable e) {
        // A transport failure (IOException) gets a fixed network message; other errors, such as
        // ApiException, pass their own message, which may be null.
        responseOnError(e instanceof IOException ? "网络异常，请稍后重试" : e.getMessage());
        // requestComplete runs here as well, since Rx sends no onCompleted after onError.
        requestComplete();
    }

    @Override
    public void onCompleted() {
        requestComplete();
    }
}
