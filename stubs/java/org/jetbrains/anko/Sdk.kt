// Stand-in for the anko library's view helpers (not served): only the members the app uses.
package org.jetbrains.anko

import android.widget.TextView

/** The text's colour. */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
