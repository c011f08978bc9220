/*
 * Holds the setup dialog's state: a permissions flag that can change and a country code that
 * cannot. Equality and hashing cover both fields.
 */
package app.setup.dialog;

import java.util.Objects;

public final class AppSetupDialogData {
  private boolean allPermissionsGranted;
  private final String radioCountyCode;

  public AppSetupDialogData(
    boolean allPermissionsGranted,
    String radioCountyCode
  ) {
    this.allPermissionsGranted = allPermissionsGranted;
    this.radioCountyCode = radioCountyCode;
  }

  // No-argument form: (false, "US").
  public AppSetupDialogData() {
    this(false, "US");
  }

  public final boolean getAllPermissionsGranted() {
    return allPermissionsGranted;
  }

  public final String getRadioCountyCode() {
    return radioCountyCode;
  }

  /**
   * Changing the flag changes equals and hashCode, so an instance should not be changed while it
   * serves as a hash key.
   */
  public final void setAllPermissionsGranted(boolean allPermissionsGranted) {
    this.allPermissionsGranted = allPermissionsGranted;
  }

  @Override
  public boolean equals(Object obj) {
    boolean retVal = false;

    if (this == obj) {
      retVal = true;
    } else if (!(obj instanceof AppSetupDialogData)) {
      retVal = false;
    } else {
      AppSetupDialogData dataObj = (AppSetupDialogData) obj;

      if (allPermissionsGranted == dataObj.allPermissionsGranted) {
        // Reached only when the flags match; Objects.equals lets two null codes compare equal.
        retVal = Objects.equals(radioCountyCode, dataObj.radioCountyCode);
      }
    }

    return retVal;
  }

  @Override
  public int hashCode() {
    // For example, (true, "US") hashes to 1 * 31 + "US".hashCode().
    return (
      (allPermissionsGranted ? 1 : 0) * 31 + radioCountyCode.hashCode()
    );
  }

  @Override
  public String toString() {
    return (
      "AppSetupDialogData(allPermissionsGranted=" +
      allPermissionsGranted + ", radioCountyCode=" + radioCountyCode +
      ")"
    );
  }
}
