// Stand-in for the ads library's base activity, which no registry serves. It shows no ads.
package com.quad.himsquad.myads

import androidx.appcompat.app.AppCompatActivity

open class AdsClass : AppCompatActivity() {
    // Whether the ads library would show a full-screen ad on this screen; the stand-in shows none.
    var full_screen_ad_flag = true
}
