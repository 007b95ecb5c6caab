/*
 * Reports whether a package is installed: the package manager's lookup either returns info,
 * meaning installed, or throws NameNotFoundException, which maps to false.
 */
package com.xiangzi.libcommon.utils

import android.content.pm.PackageManager
import com.xiangzi.libcommon.AppGlobals

/**
 * 应用包工具类
 **/
object JkPackageUtils {
    /**
     * { 检查应用是否安装 }
     */
    @JvmStatic
    fun checkApkExits(packageName: String): Boolean {
        return try {
            AppGlobals.getApplication().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
