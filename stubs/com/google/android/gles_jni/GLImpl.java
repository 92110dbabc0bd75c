// Stand-in for the framework's OpenGL ES binding, whose static block is native and fails off a
// device. EGL10's constants create one for EGL_NO_CONTEXT; nothing draws through it here.
package com.google.android.gles_jni;

/**
 * Empty, unlike the framework's GLImpl, which implements the GL interfaces.
 */
public class GLImpl {
}
