package io.channel.plugin.android.enumerate

/**
 * How long a BaseView keeps its view binding. VIEW: the binding is inflated once, while the view is
 * constructed, and kept for the view's whole life (across detaching and attaching again).
 */
enum class BindingLifecycle {
    /**
     * This is the only value, so every BaseView keeps its binding for the view's whole life.
     */
    VIEW,
}
