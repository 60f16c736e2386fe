// TLS for the stand-in servers (OpenAI and the relay): the key store that the build makes with
// keytool (-Dstandin.keystore, -Dstandin.password), for api.openai.com and localhost.
package stubs

import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

object StandInTls {
    fun socketFactory(): SSLSocketFactory {
        val password = System.getProperty("standin.password").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standin.keystore")).use { store.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(store, password)
        // The default provider's context: Robolectric puts Conscrypt first.
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory
    }
}
