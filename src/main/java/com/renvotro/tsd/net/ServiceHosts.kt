package com.renvotro.tsd.net

/**
 * The maker's services (licence server, nomenclature sync, updates) have fixed addresses in the
 * code. The system property "tsd.service.origin" (for example "http://127.0.0.1:8083") replaces
 * their scheme, host and port, so that a run can point them at this machine.
 */
object ServiceHosts {
    fun resolve(url: String): String {
        val origin = System.getProperty("tsd.service.origin").orEmpty().trimEnd('/')
        if (origin.isEmpty()) return url
        val path = url.indexOf('/', url.indexOf("://") + 3)
        return origin + if (path < 0) "" else url.substring(path)
    }
}
