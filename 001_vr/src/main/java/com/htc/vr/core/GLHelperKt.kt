package com.htc.vr.core

/**
 * glGetError reports one pending error flag, so an error left by an earlier unchecked call is
 * raised here as well.
 */
inline fun<T> GLCHK(f: () -> T): T  {
    val ret = f()
    GLHelper.checkError()
    return ret
}
