/*
 * Tests the generated descriptor on its own, with client stubs whose proxy replies null, so no
 * backend is needed. It checks one signature per instance method, an error for an unknown name,
 * and how the stub treats a null reply.
 */
package com.intellij.platform.plugins.shared.split

import com.intellij.platform.plugins.shared.split.dto.PluginDescriptorRef
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.lang.reflect.Modifier

/**
 * Checks the rules that every RPC call rests on: signatures, dispatch by name and the stub's casts.
 */
class BackendPluginModelApiDescriptorTest {
  private val descriptor = BackendPluginModelApiRemoteApiDescriptorImpl

  @Test
  fun `each method has a signature under its own name with its parameters`() {
    // Only instance methods are counted, so static members of the interface stay out of the check.
    val methods = BackendPluginModelApi::class.java.declaredMethods.filter { !Modifier.isStatic(it.modifiers) }
    assertEquals(13, methods.size)
    for (method in methods) {
      val signature = descriptor.getSignature(method.name)
      assertEquals(method.name, signature.methodName)
      // A suspend method takes its continuation as one more parameter.
      assertEquals(method.parameterCount - 1, signature.parameters.size, method.name)
    }
  }

  @Test
  fun `an unknown method fails in getSignature and in call`() {
    val impl = descriptor.clientStub { _, _ -> null }
    // No method is named uninstall, so both the signature lookup and the dispatch throw
    // IllegalStateException.
    assertThrows<IllegalStateException> { descriptor.getSignature("uninstall") }
    assertThrows<IllegalStateException> { runBlocking { descriptor.call(impl, "uninstall", arrayOf()) } }
  }

  @Test
  fun `a null reply throws for a Boolean and passes for an icon`() = runBlocking {
    val stub = descriptor.clientStub { _, _ -> null }
    // The Boolean result can't hold null, so the stub's cast of the null reply throws
    // NullPointerException.
    assertThrows<NullPointerException> { runBlocking { stub.isInstallOnBackendAllowed() } }
    // The icon result is a nullable ByteArray, so the null reply comes back as it is.
    assertNull(stub.getIcon(PluginDescriptorRef(0), disabled = false))
  }
}
