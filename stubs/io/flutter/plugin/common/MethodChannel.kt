// Stand-in for Flutter's MethodChannel, whose engine can't be had here: only the Result it hands in.
package io.flutter.plugin.common

class MethodChannel {
    /**
     * It lacks the third method of Flutter's Result, notImplemented().
     */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
