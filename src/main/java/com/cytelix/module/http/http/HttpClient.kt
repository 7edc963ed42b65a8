package com.cytelix.module.http.http

import android.content.Context
import com.google.gson.reflect.TypeToken
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The server's answer envelope: code 0 carries data, any other code is an error with msg.
 */
class BaseResponse<T>(val code: Int, val msg: String?, val data: T?)

/**
 * Thrown for an envelope with a nonzero code; subscribers get it through onError.
 */
class ApiException(val code: Int, message: String?) : RuntimeException(message)

/**
 * Device id sent with every request; until it is known, requests wait in a queue.
 */
@Volatile
var requestMid: String? = null

/**
 * Guarded by its own monitor; each entry subscribes one held-back request.
 */
private val waitMidRequests = mutableListOf<() -> Unit>()

/**
 * Subscribes at once when the device id is known, otherwise when executeWaitMidRequests runs.
 */
fun <T> Observable<T>.afterMid(): Observable<T> = Observable.defer {
    // Because of defer, requestMid is checked when subscribed, not when built; a request queued
    // here starts only when executeWaitMidRequests runs.
    if (requestMid != null) this else Observable.unsafeCreate<T> { subscriber ->
        synchronized(waitMidRequests) { waitMidRequests.add { this.subscribe(subscriber) } }
    }
}

fun executeWaitMidRequests() {
    // The queue is copied and emptied under the lock and the requests run outside it, so a request
    // that queues again does not alter the list being walked.
    val requests = synchronized(waitMidRequests) { waitMidRequests.toList().also { waitMidRequests.clear() } }
    requests.forEach { it() }
}

fun clearWaitMidRequest() {
    // Queued requests are dropped without being subscribed, so their subscribers never get a
    // callback.
    synchronized(waitMidRequests) { waitMidRequests.clear() }
}

object HttpClient {
    var context: Context? = null

    /**
     * Session token of the logged-in user, empty when logged out.
     */
    @Volatile
    var token: String = ""

    /**
     * The server's address is a setting: the system property app.baseUrl.
     */
    val baseUrl: String
        get() = System.getProperty("app.baseUrl", "http://localhost:8080/")

    fun init(context: Context) {
        // Keeping the application context keeps no activity alive in this long-lived object.
        this.context = context.applicationContext
    }

    /**
     * baseUrl is read once, at the first create(); the interceptor reads mid and token on every
     * request, so a login or a new device id applies without rebuilding.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("mid", requestMid ?: "")
                    .header("token", token)
                    .build())
            }.build())
            .addCallAdapterFactory(ResponseCallAdapterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T> create(service: Class<T>): T = retrofit.create(service)
}

/**
 * Lets a service method return Observable<T>: the envelope is unwrapped, the request waits for
 * the device id and its answer arrives on the main thread.
 */
private object ResponseCallAdapterFactory : CallAdapter.Factory() {
    private val rx = RxJavaCallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try other factories for return types that are not
        // Observable.
        if (getRawType(returnType) != Observable::class.java) return null
        val dataType = getParameterUpperBound(0, returnType as ParameterizedType)
        // Observable<Foo> goes to the Rx adapter as Observable<BaseResponse<Foo>>, so Gson parses
        // the whole envelope.
        val envelope = TypeToken.getParameterized(BaseResponse::class.java, dataType).type
        @Suppress("UNCHECKED_CAST")
        val delegate = rx.get(TypeToken.getParameterized(Observable::class.java, envelope).type, annotations, retrofit)
                as CallAdapter<Any, Observable<BaseResponse<Any>>>
        return object : CallAdapter<Any, Observable<Any>> {
            override fun responseType(): Type = delegate.responseType()

            override fun adapt(call: Call<Any>): Observable<Any> = delegate.adapt(call)
                .map { if (it.code != 0) throw ApiException(it.code, it.msg) else it.data ?: "" }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .afterMid()
        }
    }
}
