/*
 * A one-argument String callback whose invoke ignores its argument entirely.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import kotlin.jvm.internal.Lambda

internal object TailVideoSavedCallback : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {

    }

}
