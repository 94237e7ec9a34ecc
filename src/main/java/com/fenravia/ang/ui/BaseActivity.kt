/*
 * Abstract FragmentActivity subclass with no members of its own.
 */
package com.fenravia.ang.ui

import androidx.fragment.app.FragmentActivity

abstract class BaseActivity : FragmentActivity()
