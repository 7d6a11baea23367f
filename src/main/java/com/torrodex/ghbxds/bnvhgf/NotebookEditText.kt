/*
 * An EditText with no added behaviour, built by the two-argument constructor that layout inflation
 * uses.
 */
package com.torrodex.ghbxds.bnvhgf

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

class NotebookEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs)
