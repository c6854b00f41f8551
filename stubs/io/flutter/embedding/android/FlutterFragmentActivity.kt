/*
 * Stand-in for the Flutter engine's FlutterFragmentActivity, which is not served here: a plain
 * androidx FragmentActivity, with no Flutter engine or Dart code behind it.
 */
package io.flutter.embedding.android

import androidx.fragment.app.FragmentActivity

open class FlutterFragmentActivity : FragmentActivity()
