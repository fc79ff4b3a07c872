// Stand-in for the Play Core library class of the same name (the library can't be had here).
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
