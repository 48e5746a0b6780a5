/*
 * Settings for the build script's techinfocard block; enabled starts true.
 */
package com.lanrenor.techinfocard

open class TICExtension {
    var enabled = true
}
