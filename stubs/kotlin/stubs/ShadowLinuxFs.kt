// Stand-in: Robolectric's libcore.io.Linux leaves chmod, symlink and link as no-ops; this shadow
// does them on the real file system, so that installed runtimes become executable and linked.
package stubs

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowLinuxFs : ShadowLinux() {
  /**
   * Mode bits above 0777 (setuid, setgid, sticky) are ignored, unlike real chmod.
   */
  @Implementation
  fun chmod(path: String, mode: Int) {
    // PosixFilePermission lists OWNER_READ first, so entry i stands for bit 8 - i of the mode.
    Files.setPosixFilePermissions(Paths.get(path),
      PosixFilePermission.values().filterIndexed { i, _ -> mode and (1 shl (8 - i)) != 0 }.toSet())
  }

  @Implementation
  fun symlink(oldPath: String, newPath: String) { Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath)) }

  @Implementation
  fun link(oldPath: String, newPath: String) { Files.createLink(Paths.get(newPath), Paths.get(oldPath)) }
}
