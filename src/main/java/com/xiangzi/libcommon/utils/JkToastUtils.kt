/*
 * Shows a short toast in the middle of the screen, built on the running Application so that no
 * caller Context is needed.
 */
package com.xiangzi.libcommon.utils

import android.view.Gravity
import android.widget.Toast
import com.xiangzi.libcommon.AppGlobals

/**
 * Toast 工具类
 **/
object JkToastUtils {
    /**
     * { 居中显示短 Toast }
     */
    @JvmStatic
    fun showCenterToast(msg: String) {
        val toast = Toast.makeText(AppGlobals.getApplication(), msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
