package core.storage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.StorageProvider
import support.newSdkInstance

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    @Test
    fun putThenGet() {
        val sdkInstance = newSdkInstance()
        val store = StorageProvider.localStorage(RuntimeEnvironment.getApplication(), sdkInstance)
        store.put("k", "v")
        assertEquals("v", store.get("k")!!.value)
    }
}
