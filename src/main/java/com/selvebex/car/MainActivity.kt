package com.selvebex.car

import io.flutter.embedding.android.FlutterFragmentActivity

/**
 * Extends the fragment-based Flutter host so code that needs a FragmentActivity can use it.
 */
class MainActivity : FlutterFragmentActivity() {

}
