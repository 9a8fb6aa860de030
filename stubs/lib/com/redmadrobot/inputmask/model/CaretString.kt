// Stand-in for the input mask library (com.redmadrobot.inputmask), which no registry serves: the
// text of a field and where its caret stands.
package com.redmadrobot.inputmask.model

data class CaretString(val string: String, val caretPosition: Int)
