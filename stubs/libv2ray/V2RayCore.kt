// Stand-in for the V2Ray core (native code, not served): it is started with a server's
// config and the VPN interface's descriptor (-1 for none), is stopped, and says whether it runs.
// It routes nothing.
package libv2ray

object V2RayCore {
    var config = ""
    var tunFd = -1
    val isRunning get() = config != ""

    fun start(config: String, tunFd: Int) {
        this.config = config
        this.tunFd = tunFd
    }

    fun stop() {
        config = ""
        tunFd = -1
    }
}
