/*
 * Turns an API level into a label pairing the number with an Android release name, used by
 * processLine for minSdkVersion and targetSdkVersion values.
 */
package com.lanrenor.techinfocard

fun processSDKVersion(version: Int) : String {
    return when (version) {
        16 -> "16, Android Jelly Bean 4.1.x"
        17 -> "17, Android Jelly Bean 4.2.x"
        18 -> "18, Android Jelly Bean 4.3.x"
        19 -> "19, Android KitKat 4.4 - 4.4.4"
        21 -> "21, Android Lollipop\t5.0"
        22 -> "22, Android Lollipop\t5.1"
        23 -> "23, Android Marshmallow 6.0"
        24 -> "24, Android Nougat 7.0"
        25 -> "25, Android Nougat 7.1"
        26 -> "26, Android Oreo\t8.0.0"
        27 -> "27, Android Oreo\t8.1.0"
        28 -> "28, Android Pie 9"
        29 -> "29, Android Q 10"
        else -> "Unknown"
    }
}
