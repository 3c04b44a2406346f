package su.belrano.weather

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadow.api.Shadow
import java.io.File

/**
 * The package manager's part that Robolectric can't do on the JVM: it verifies an APK's v1/v2/v3
 * signatures with apksig and reports the signers of a verified APK, or no package for one that
 * fails. Robolectric's own parser reads the package name and version.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkArchiveShadow : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES == 0) return info
        val result = ApkVerifier.Builder(File(archiveFilePath)).build().verify()
        if (!result.isVerified) return null
        info.signingInfo = SigningInfo().also { signing ->
            Shadow.extract<ShadowSigningInfo>(signing)
                .setSignatures(result.signerCertificates.map { Signature(it.encoded) }.toTypedArray())
        }
        return info
    }
}
