package androidx.navigation.fragment

import androidx.fragment.app.Fragment

/** The navigation-fragment-ktx extension (2.3.5 is not served): the NavController of this fragment's host. */
fun Fragment.findNavController() = NavHostFragment.findNavController(this)
