package callbacks

/** An action without arguments, such as a dialog button's. */
typealias NoArgCallback = () -> Unit
