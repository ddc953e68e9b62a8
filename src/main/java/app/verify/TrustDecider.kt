/*
 * Runs one of four pass/fail checks chosen by type. Type 0 always passes. Type 1 validates the
 * IMEI's length and Luhn checksum. Type 2 requires hasBootloader() to be true and hasWarrantyBit()
 * to be false. Any other value blocks until a token is resolved and passes when that token is
 * non-empty. Branch 1 logs directly to logcat behind the build-type gating, while the others use
 * ManagerProvider.logInfo.
 */
package app.verify

import android.os.SemSystemProperties
import android.telephony.TelephonyManager
import android.util.Log
import app.debug.DebugConfig
import app.pat.DvsTokenManager
import app.services.CryptoManager
import app.services.DeviceConfigManager
import core.provide
import kotlinx.coroutines.runBlocking
import provider.ManagerProvider

internal class TrustDecider(private val type: Int) : ScoringRule {

  override fun decide(): Boolean {
    when (type) {
      0 -> { return true }
      1 -> {
        val imei = (CryptoManager.getTelephoneInstance().backing as TelephonyManager).imei
        val startMessage = "ImeiValidationDeciding: Start verifying: imei=$imei"
        if (SemSystemProperties.get("ro.product_ship", "") == "false"
          || SemSystemProperties.get("ro.build.type", "") == "userdebug"
          || SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled) {
          Log.println(Log.INFO, "PAT", startMessage)
        }

        // Any length other than 15 fails before the checksum is computed.
        if (imei.length != 15) {
          Log.println(Log.ERROR, "PAT", "ImeiValidationDeciding: Invalid imei length: ${imei.length}")
          return false
        }

        // Luhn checksum over the IMEI digits
        var sum = 0
        for (i in imei.indices) {
          // A non-digit character makes toInt throw NumberFormatException, which propagates out of
          // decide.
          var digit = imei[i].toString().toInt()
          // Doubling odd indices counted from the left means, for 15 digits, doubling every second
          // digit moving leftward from the final check digit.
          if (i % 2 != 0) {
            digit = digit * 2
            if (digit > 9) {
              digit -= 9 // Subtract 9 if the result is greater than 9
            }
          }
          sum += digit
        }
        // Example: 123456789012347 gives 29+7 from the undoubled digits and 34 from the doubled
        // ones, for a total of 70, so it passes.
        val isValid = sum % 10 == 0

        val resultMessage = "ImeiValidationDeciding: verified successfully: isValid=$isValid"
        if (SemSystemProperties.get("ro.product_ship", "") == "false"
          || SemSystemProperties.get("ro.build.type", "") == "userdebug"
          || SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled) {
          Log.println(Log.INFO, "PAT", resultMessage)
        }
        return isValid
      }

      2 -> {
        ManagerProvider.logInfo("KnoxWarrantyBitCheckDeciding: Start verifying")

        val deviceConfig = provide(DeviceConfigManager::class.java)
        val hasWarrantyBitSet = deviceConfig.hasWarrantyBit()
        val hasBootloader = deviceConfig.hasBootloader()

        val isValid = hasBootloader && !hasWarrantyBitSet
        ManagerProvider.logInfo("KnoxWarrantyBitCheckDeciding: verified successfully: isValid=$isValid")
        return isValid
      }

      else -> {
        ManagerProvider.logInfo("SakAttestationDeciding: Start verifying")
        var isValid = false

        // runBlocking holds the calling thread until resolveToken completes, so isValid is final
        // before it is logged and returned.
        runBlocking {
          val verified = DvsTokenManager.resolveToken(provide(DvsTokenManager::class.java))
          // Any non-empty result counts as valid, and the token's content is not inspected.
          if (verified.length > 0) {
            isValid = true
          }
        }

        ManagerProvider.logInfo("SakAttestationDeciding: verified successfully: isValid=$isValid")
        return isValid
      }
    }
  }
}
