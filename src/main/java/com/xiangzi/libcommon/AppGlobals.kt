/*
 * Lets code without a Context reach the running Application by invoking
 * ActivityThread.currentApplication through reflection.
 */
package com.xiangzi.libcommon

import android.app.Application

/**
 * 全局 Application
 **/
object AppGlobals {
    /**
     * The running Application, as the framework's ActivityThread holds it.
     */
    @JvmStatic
    fun getApplication(): Application {
        return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
    }
}
