/*
 * Builds the environment, then writes every JNI helper, registration and proxy source file.
 */
package bluebox.jnihelper

fun main() {
    val env = Environment()
    env.spawnJNIHelperHeaders()
    env.spawnJNIHelperCppCodes()
    env.spawnJNIHelperRegisterFun()
    env.spawnProxyHeaders()
    env.spawnProxyCppCodes()
    env.spawnSimpleProxyHeaders()
    env.spawnSimpleProxyCppCodes()
}
