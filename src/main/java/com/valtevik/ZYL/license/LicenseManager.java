package com.valtevik.ZYL.license;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import ro.dalvetec.basic.util.NumberParserUtil;

/**
 * Licenta aplicatiei.
 */
public class LicenseManager implements TimeConstants {
  /**
   * Setul de caractere permise.
   */
  final static String ALLOWED_CHARSET = 
    "BADCEFGHIJKLNMOPQRSTUVWXZY0123456789 _-.@";
  /**
   * informatiile despre licenta.
   */
  protected License license = null;
  /**
   * Contextul in care se valideaza licenta.
   */
  private LicenseContext licenseSource;
  
  /**
   * Constructor for LicenseManager
   */
  public LicenseManager(LicenseContext sourceFactory) {
    this.licenseSource = sourceFactory;
  }

  /**
   * Obtine informatiile despre licenta.
   * @return  obiectul License, eventual null.
   */
  public License getLicense() {
    return license;
  }

  /**
   * Verifica daca licenta este valida pentru componentele <code>componentName</code>
   * cu versiunea <code>version</code>.
   * @param  license     licenta verificata.
   * @param  version     versiunea aplicatiei.
   * @param  componentName   lista de componente pentru care 
   *                         se verifica licenta.
   * 
   * @throws LicenseExpiredException    licenta a expirat.
   * @throws InvalidLicenseException    licenta invalida.
   * @throws LicenseVersionException    versiunea din licenta mai veche ca componenta.
   */
  private void checkLicense(License license, String version, String[] componentName) 
          throws InvalidLicenseException, LicenseExpiredException, LicenseVersionException {

    // Runs before the component search, so its failures take precedence over a mismatch.
    LicenseParser.validate(license);
    
    boolean componentFound = false;
    String currentComp;
    for (int i = 0; i < componentName.length; i++) {
      currentComp = license.getVersionForComponent(componentName[i]);
      if (currentComp != null && currentComp.length() != 0) {
        componentFound = true;
        if (version != null) {
          int currentVersion = -1;
          // If the license version is not numeric, -1 < 1 makes it count as older than requested.
          int requestedVersion = 1;
          try {
            currentVersion = NumberParserUtil.parseInt(currentComp);
            requestedVersion = NumberParserUtil.parseInt(version);
          } catch (ro.dalvetec.basic.util.NumberFormatException e) {
            e.printStackTrace();
          }

          if (currentVersion < requestedVersion) {
            // Pentru versiunile cu formatul nou, o licenta mai veche este
            // acceptata cat timp nu a trecut perioada de gratie de la data de inceput.
            boolean isTimeExpired = true;
            if (!License.isAllowedVersion(
                    this.license.getVersion(),
                    this.license.getComponents())) {
              // A duration of 0 falls back to 31 days. Example: a 365-day license stays accepted
              // until 365 days after its start date.
              int effectiveGrace = this.license.getDuration() == 0
                      ? License.DEFAULT_GRACE_DAYS
                      : this.license.getDuration();
              isTimeExpired = (this.license.getStartDate().getTime() + effectiveGrace
                      * TimeConstants.MILLIS_PER_DAY) <= licenseSource.getCurrentDate()
                      .getTime();
            }
            // Only permanent and subscription licenses are rejected for an old version; other
            // types pass this check.
            if (isTimeExpired && (license.isPermanent() || license.isSubscription())) {
              throw new LicenseVersionException(version, license
                      .getVersionForComponent(componentName[i]));
            }
          }
        }
        // Only the first requested component found in the license is checked.
        break;
      }
    }
    if (!componentFound) {
      // Verifica daca licenta este email based.
      boolean isEmailBased = ((String) license.getComponents().get(0))
              .indexOf('@') != -1;
      if (!isEmailBased) {
        isEmailBased = componentName[0].indexOf('@') != -1;
      }
      String licenseComp = licenseSource.pickComponent(license.getComponents());
      String appComp = licenseSource.pickComponent(Arrays.asList(componentName));
      String message = MessageFormat.format(
              isEmailBased ? licenseSource.getEmailMessagePattern() : licenseSource
                      .getMessagePattern(),
              licenseComp != null ? licenseComp : "''",
              appComp);
      throw new ComponentMismatchException(message, isEmailBased);
    }
    // The date check below uses the system clock, not licenseSource.getCurrentDate.
    Date currentDate = new Date();
    // Permanent licenses skip the academic version rule and the date check entirely.
    if (!license.isPermanent()) {
      String lcat = license.getCategory().toLowerCase();
      // Categoriile academic*, altele decat academic si academic-floating,
      // sunt restrictionate la versiunea din licenta.
      if (lcat.startsWith("academic")
          && !"academic".equals(lcat)
          && !"academic-floating".equals(lcat)) {

          String currentVersion = license.getVersion();

          int currentMajor = -1;
          int requestedMajor = 1;

          try {
              currentMajor = NumberParserUtil.parseInt(currentVersion);
              requestedMajor = NumberParserUtil.parseInt(version);
          } catch (ro.dalvetec.basic.util.NumberFormatException e) {
              e.printStackTrace();
          }

          // Subscriptions are exempt from the academic version restriction.
          if (!license.isSubscription() && currentMajor < requestedMajor) {
              throw new LicenseVersionException(version, currentVersion);
          }
      }
        //Check if the license is expired
        if ((currentDate.getTime() > license.getExpireDate().getTime())
                || (currentDate.getTime() < license.getStartDate().getTime())) {
          // Thrown both after the expire date and before the start date.
          throw new LicenseExpiredException(
                  "License has expired on date: "
                  + License.DATE_FORMAT.format(license.getExpireDate()), license
                  .isSubscription(), license.getExpireDate());
        }
    }
  }
  
  /**
   * Incarca licenta.
   * @param   content   continutul licentei.
   * @param   version     versiunea produsului.
   * @param   components  produsul.
   * 
   * @throws  LicenseExpiredException daca licenta a expirat.          
   * @throws  InvalidLicenseException incarcarea a esuat.
   * @throws  LicenseVersionException daca versiunile sunt incompatibile.
   */
  public void loadLicense(String content, String version, String[] components)
      throws InvalidLicenseException, LicenseExpiredException, LicenseVersionException {
  // Null content is rejected before parsing.
  if (content == null)
    throw new InvalidLicenseException("License cannot be void.");
  Properties prop = LicenseParser.parse(content);
  // The field is replaced before checkLicense runs, so a license that then fails still remains
  // available from getLicense.
  license = new License(prop);
  
  checkLicense(license, version, components);
  }
}
