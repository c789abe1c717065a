package com.valtevik.ZYL.license;

import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.basic.util.StringListUtil;

/**
 * Licenta aplicatiei. 
 * <p>
 * Filtreaza atributele din fisierul de licenta, prezinta posibilitate de accesare.<br> 
 * Licenta permite urmatoarele tipuri:
 * <ul>
 *  <li>Licenta evaluare</li>
 *  <li>Licenta trial</li>
 *  <li>Licenta subscriptionala</li>
 *  <li>Not for resale</li>
 *  <li>Licenta de dezvoltare</li>
 *  <li>Licenta permanenta</li>
 * </ul>
 */
public class License {

  /** Interval of 8 days. */
  public static final int SHORT_GRACE_DAYS = 8;
  /** Interval of half a month. */
  public static final int HALF_MONTH_DAYS = 15;
  /** Interval of a month.  */
  public static final int DEFAULT_GRACE_DAYS = 31;
  /** Interval of two months. */
  public static final int TWO_MONTH_DAYS = 61;
  /** Interval of 75 days. */  
  public static final int PERIOD_75_DAYS = 75;
  /** Interval of one quarter. */
  public static final int QUARTER_DAYS = 91;
  /** Interval of 121 days. */
  public static final int PERIOD_121_DAYS = 121;
  /** Interval of 181 days. */
  public static final int PERIOD_181_DAYS = 181;
  /** Interval of 183 days.  */
  public static final int HALF_YEAR_DAYS = 183;
  /** Interval of a year.  */
  public static final int YEAR_DAYS = 365;
  /** Interval of a leap year. */
  public static final int LEAP_YEAR_DAYS = 366;
  /** Default duration, in days. */
  public static final int DEFAULT_DURATION_DAYS = LEAP_YEAR_DAYS;
  /** Half-year grace interval, in days. */
  public static final int HALF_YEAR_GRACE_DAYS = HALF_YEAR_DAYS;
  /**
   * Numele variabilei de environment pentru mediile licentiate Saxon EE.
   */
  public static final String SAXON_ENV_KEY = "SAXON_EE_LICENSED_ENV";
  /**
   * Numele variabilei de environment pentru mediile licentiate.
   */
  public static final String OXYGEN_ENV_KEY = "OXYGEN_LICENSED_ENV";
  /**
   * Sufixul numelui de inregistrare pentru licentele de redundanta.
   */
  private static final String REDUNDANCY_SUFFIX = " - Redundancy";
  /** 
   * Classroom category suffix 
   */
  public static final String CLASSROOM_SUFFIX = "-Classroom";
  /**
   * Departmental category suffix
   */
  public static final String DEPARTMENTAL_SUFFIX = "-Departmental";
  /**
   * Floating category suffix
   */
  public static final String FLOATING_SUFFIX = "-Floating";
  /** 
   * Site category suffix 
   */
  public static final String SITE_SUFFIX = "-Site";
  /**
   * Corporate category suffix 
   */
  public static final String CORPORATE_SUFFIX = "-Corporate";
  /** 
   * Numarul de utilizatori care pot folosi produsul.
   */
  int numberOfLicenses;

  /**
   * Registration name specified.
   */
  String registrationName = null;
  /**
   * Company specified in license.
   */
  String company = null;
  /** 
   * Tipul licentei evaluare, permanenta, licenta subscription, not for resale, development.
   */
  private LicenseType licenseType = LicenseType.TRIAL;
  /** 
   * Durata in zile a licentei, daca exista.
   */
  int duration = 0;
  /**
   * Licence start date.
   */
  Date startDate = null;
  /**
   * Licenta expire date.
   */
  private Date expireDate = null;
  /**
   * Specified version.
   */
  String version = null;
  /**
   * Components for which the license is valid.
   */
  List<String> components = null;
  /**
   * Categoria licentei.
   */
  String category;
  /**
   * Semnatura
   */
  String signature;
  /**
   * Registration name entry in the property file.
   */
  public static final String REGISTRATION_NAME_KEY = "Registration_Name";
  
  /**
   * Older files spell this key with a space; fixLegacyKeys rewrites it to REGISTRATION_NAME_KEY.
   */
  private static final String REGISTRATION_NAME_LABEL = "Registration Name";
  
  /**
   * Company entry in the property file.
   */
  public static final String COMPANY_KEY = "Company";
  /**
   * Category entry in the property file.
   */
  public static final String CATEGORY_KEY = "Category";
  /**
   * Number of purchased licenses entry.
   */
  public static final String LICENSE_COUNT_KEY = "Number_of_Licenses";
  
  /**
   * Older spelling of LICENSE_COUNT_KEY, rewritten the same way by fixLegacyKeys.
   */
  private static final String LICENSE_COUNT_LABEL = "Number of Licenses";
  /**
   * Company entry in the property file to indicate Personal Use.
   */
  public static final String PERSONAL_USE_VALUE = "Personal Use";
  /**
   * Version entry in the property file.
   */
  public static final String VERSION_KEY = "Version";
  /**
   * Component entry in the property file.
   */
  public static final String COMPONENT_KEY = "Component";
  /**
   * Date entry in the property file.
   */
  public static final String DATE_KEY = "Date";
  
  
  /**
   * Duration entry in the property file.
   */
  public static final String DURATION_KEY = "Duration";

  /**
   * Trial entry in the property file.
   */
  public static final String TRIAL_KEY = "Trial";

  /**
   * Subscription entry in the property file.
   */
  public static final String SUBSCRIPTION_KEY = "Subscription";

  public static final String NOT_FOR_RESALE_KEY = "Not-For-Resale";

  public static final String DEVELOPMENT_KEY = "Development";

  /**
   * A boolean flag, not a day count; "true" gives an evaluation license of DEFAULT_DURATION_DAYS.
   */
  public static final String EVALUATION_ONLY_KEY = "EvaluationOnly";

  /**
   * Maintenance days of a permanent license; read only when no other period key applies.
   */
  public static final String MAINTENANCE_KEY = "Maintenance";
  /**
   * Signature entry in the property file.
   */
  public static final String SIGNATURE_KEY = "SGN";

  /**
   * Month comes before day. Parsing and formatting share this pattern, so a stored start date
   * reads back as the same day.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy",Locale.US);
  
  private URL renewalUrl = null;
  
  private static final String RENEWAL_URL = 
      "http://shop.example/subscription_management/buy_renewal.php";

  /**
   * Construieste un LicenseInfo din Properties-uri.
   * 
   * @param prop
   *            the properties
   * @throws InvalidLicenseException
   *             if the license is invalid.
   */
  public License(Properties prop) throws InvalidLicenseException {
    // Registration name is checked for validity.
    setRegistrationName(prop.getProperty(REGISTRATION_NAME_KEY));
    // Compania este optionala.
    setCompany(prop.getProperty(COMPANY_KEY));
    // Personal requires the count to be exactly the string "1", so "01" or " 1" is rejected. The
    // company is then replaced by PERSONAL_USE_VALUE.
    if ("Personal".equals(prop.getProperty(CATEGORY_KEY))) {
      if (!"1".equals(prop.getProperty(LICENSE_COUNT_KEY))) {
        throw new InvalidLicenseException("Number of licenses cannot be " +
            "different than 1 if license category is Personal");
      }
      setCompany(PERSONAL_USE_VALUE);
    }
    
    // Required keys are checked in this order and the first missing one throws: date, count, a
    // period key, component, version, signature.
    String validFrom = prop.getProperty(DATE_KEY);
    if (validFrom == null)
      throw new InvalidLicenseException("Start date cannot be void");

    String numberOfLicenses = prop.getProperty(LICENSE_COUNT_KEY);
    if (numberOfLicenses == null) 
      throw new InvalidLicenseException("Number of licenses cannot be void");
    
    // At least one period key must exist. Below, precedence is Duration, then EvaluationOnly,
    // Trial, Subscription, Not-For-Resale, Development, Maintenance.
    if (prop.getProperty(DURATION_KEY) == null && prop.getProperty(TRIAL_KEY) == null
            && prop.getProperty(SUBSCRIPTION_KEY) == null 
            && prop.getProperty(NOT_FOR_RESALE_KEY) == null
            && prop.getProperty(DEVELOPMENT_KEY) == null 
            && prop.getProperty(MAINTENANCE_KEY) == null
            && prop.getProperty(EVALUATION_ONLY_KEY) == null)
      throw new InvalidLicenseException(
              "No Trial, Subscription, " +
              "NFR, Development or Maintenance period specified");
    if (prop.getProperty(COMPONENT_KEY) == null)
      throw new InvalidLicenseException("Component is not specified");
    if (prop.getProperty(VERSION_KEY) == null)
      throw new InvalidLicenseException("Version is not specified");

    // The signature must be present.
    if (prop.getProperty(SIGNATURE_KEY) == null)
      throw new InvalidLicenseException("The signature is not specified.");
    signature = prop.getProperty(SIGNATURE_KEY);
    
    try {
      // The date is parsed before the count, so a bad date is reported even when the count is also
      // bad.
      setStartDate(DATE_FORMAT.parse(validFrom.trim()));
      // Number of valid licenses.
      this.numberOfLicenses = 
              NumberParserUtil.parseInt(numberOfLicenses.trim());
    } catch (ParseException ex) {
      throw new InvalidLicenseException("Unparsable date: " + prop.getProperty(DATE_KEY));
    } catch (ro.dalvetec.basic.util.NumberFormatException ex) {
      throw new InvalidLicenseException("Unparsable number of licenses: " +
              prop.getProperty(LICENSE_COUNT_KEY));
    }
    // Sets the duration.
    int validFor = 0;
    String licDuration = prop.getProperty(DURATION_KEY);
    if (licDuration != null) {
      String duration = licDuration.trim();
      try {
        // "-" means permanent with 0 days. Any number means trial. Duration wins over every other
        // period key.
        if ("-".equals(duration)) {
          validFor = 0;
          setLicenseType(LicenseType.PERMANENT);
        } else {
          validFor = NumberParserUtil.parseInt(duration);
          setLicenseType(LicenseType.TRIAL);
        }
        setDuration(validFor);
      } catch (ro.dalvetec.basic.util.NumberFormatException ex) {
        throw new InvalidLicenseException("Unparsable license duration: " +
                prop.getProperty(DURATION_KEY));
      }
    } else {
      // Not an evaluation-only license.
      if (!Boolean.parseBoolean(prop.getProperty(EVALUATION_ONLY_KEY, "false").trim())) {
        licDuration = prop.getProperty(TRIAL_KEY);
        if (licDuration != null) {
          try {
            validFor = NumberParserUtil.parseInt(licDuration.trim());
            setDuration(validFor);
            setLicenseType(LicenseType.TRIAL);
          } catch (ro.dalvetec.basic.util.NumberFormatException ex) {
            throw new InvalidLicenseException("Unparsable trial duration: " +
                    prop.getProperty(TRIAL_KEY));
          }
        } else {
          // Subscription license
          licDuration = prop.getProperty(SUBSCRIPTION_KEY);
          if (licDuration != null) {
            try {
              validFor = NumberParserUtil.parseInt(licDuration.trim());
              setDuration(validFor);
              setLicenseType(LicenseType.SUBSCRIPTION);
            } catch (ro.dalvetec.basic.util.NumberFormatException ex) {
              throw new InvalidLicenseException("Unparsable license subscription: " +
                      prop.getProperty(SUBSCRIPTION_KEY));
            }
          } else {
            // Not for resale license.
            licDuration = prop.getProperty(NOT_FOR_RESALE_KEY);
            if (licDuration != null) {
              // The type is set before parsing, because a non-numeric value still yields this type
              // with the 366-day default.
              setLicenseType(LicenseType.NOT_FOR_RESALE);
              try {
                validFor = NumberParserUtil.parseInt(licDuration.trim());
              } catch (ro.dalvetec.basic.util.NumberFormatException ex){
                // Number was not defined in key, so set the default 366 days
                 validFor = DEFAULT_DURATION_DAYS;
              }
              setDuration(validFor);
            } else {
              licDuration = prop.getProperty(DEVELOPMENT_KEY);
              if (licDuration != null) {
                setLicenseType(LicenseType.DEVELOPMENT);
                // Same fallback as Not-For-Resale: an unparsable value gives 366 days instead of
                // failing.
                try {
                  validFor = NumberParserUtil.parseInt(licDuration.trim());   
                } catch (ro.dalvetec.basic.util.NumberFormatException ex){
                  // Number was not defined in key, so set the default 366 days
                    validFor = DEFAULT_DURATION_DAYS;
                }
                setDuration(validFor);
              } else {
                try {
                  // Last fallback: only Maintenance is left. Its days go to duration, while
                  // validFor stays 0.
                  setDuration(NumberParserUtil.parseInt(
                          prop.getProperty(MAINTENANCE_KEY).trim()));
                 
                  setLicenseType(LicenseType.PERMANENT);
                } catch (ro.dalvetec.basic.util.NumberFormatException ex) {
                  throw new InvalidLicenseException("Unparsable license maintenance: " +
                          prop.getProperty(MAINTENANCE_KEY));
                }
              }
            }
          }
        }
      } else {
        // EvaluationOnly=true (case-insensitive) ignores any Trial, Subscription or other period
        // values and fixes the length at 366 days.
        validFor = DEFAULT_DURATION_DAYS;
        setDuration(DEFAULT_DURATION_DAYS);
        setLicenseType(LicenseType.EVALUATION);
      }
    }
    // Components are trimmed in setComponents; an empty result throws.
    setComponents(StringListUtil.extractStringList(prop.getProperty(COMPONENT_KEY), true, false, null));
    // Only the first version is kept: "12, 12" stores "12".
    setVersion(StringListUtil.extractStringList(prop.getProperty(VERSION_KEY), true, false, null).get(0));
    setCategory(prop.getProperty(CATEGORY_KEY));
    
    // On the Duration "-" and Maintenance paths validFor is 0, so the expire date equals the start
    // date.
    setStartAndExpireDates(startDate, validFor);
  }

  /**
   * Builds a license from the given values.
   * 
   * @param registrationName The holder's name.
   * @param company          The company name.
   * @param type             The type of the license: trial, permanent, subscription.
   * @param validFor         Time validity.
   * @param validFrom        Start date.
   * @param components       Components of product which are included in this license.
   * @param version          Version of all components included in this license.
   * @param category         Product category of all components included in this license.
   * @param numberOfLicenses Number of valid licenses,e.g. number of valid parallel users
   * 
   * @throws InvalidLicenseException if the license is invalid.
   */
  public License(String registrationName, String company, LicenseType type, int validFor,
          Date validFrom, List<String> components, String version, String category, int numberOfLicenses)
          throws InvalidLicenseException {
    // Evaluation always lasts 366 days, whatever validFor was passed.
    if (type == LicenseType.EVALUATION) {
      validFor = DEFAULT_DURATION_DAYS;
    }
    setRegistrationName(registrationName);
    setCompany(company);
    setLicenseType(type);
    setDuration(validFor);
    setComponents(components);
    setVersion(version);
    // A leading "SVN-" is dropped: "SVN-Professional" becomes "Professional".
    if (category.startsWith("SVN-")) {
      category = category.substring(4);
    }
    setCategory(category);
    // Permanent gets 0 days, so its expire date is its start date; duration still holds validFor.
    setStartAndExpireDates(validFrom, type != LicenseType.PERMANENT ? validFor : 0);
    // The count is stored without any range check.
    this.numberOfLicenses = numberOfLicenses;
  }

  /**
   * Seteaza numele.
   * 
   * @param name le name
   * @throws InvalidLicenseException if the name is void.
   */
  private void setRegistrationName(String name) throws InvalidLicenseException {
    // Trimmed first, so an all-blank name is rejected like an empty one.
    if (name != null)
      name = name.trim();
    if (name == null || name.length() == 0)
      throw new InvalidLicenseException("Registration name cannot be void");
    this.registrationName = name;
  }

  /**
   * Seteaza campul components.
   * 
   * @param components Lista de componente
   * @throws InvalidLicenseException if the list is null or empty.
   */
  private void setComponents(List<String> components)
          throws InvalidLicenseException {
    if (components == null || components.isEmpty())
      throw new InvalidLicenseException("Components cannot be null");
    // Trims in place, so the caller's list is modified and must support set.
    for (int i = 0; i < components.size(); i++)
      components.set(i, components.get(i).trim());
    this.components = components;
  }

  /**
   * Seteaza compania. Pentru null se foloseste sirul vid.
   * 
   * @param name company name
   */
  private void setCompany(String name) {
    // A null company becomes the empty string.
    if (name == null)
      name = "";
    this.company = name.trim();
  }

  /**
   * Seteaza versiunea.
   * 
   * @param version versiunea
   * @throws InvalidLicenseException if the version is void.
   */
  private void setVersion(String version) throws InvalidLicenseException {
    if (version == null || version.length() == 0)
      throw new InvalidLicenseException("Version cannot be void");
    this.version = version.trim();
  }

  /**
   * License type setter
   */
  private void setLicenseType(LicenseType type) {
    this.licenseType = type;
  }

  /**
   * Seteaza durata.
   *
   * @param duration durata
   */
  private void setDuration(int duration) {
    this.duration = duration;
  }

  /**
   * Set requested start date.
   *
   * @param validFrom starting date
   */
  private void setStartDate(Date validFrom) {
    try {
      // The format-then-parse round trip keeps only the calendar day, at midnight in the default
      // time zone. If it fails, the raw value is kept.
      this.startDate = DATE_FORMAT.parse(DATE_FORMAT.format(validFrom));
    } catch (ParseException | NumberFormatException e) {
      this.startDate = validFrom;
    }
  }

  /**
   * Seteaza data de inceput si data de expirare.
   * 
   * @param validFrom startul
   * @param time durata in zile
   */
  private void setStartAndExpireDates(Date validFrom, int time) {
    setStartDate(validFrom);
    
    // Example: 30 days adds 30 * 86,400,000 = 2,592,000,000 ms. Zero or negative days leave expire
    // equal to start.
    long expireMillis = this.startDate.getTime();
    if (time > 0) {
      expireMillis += time * TimeConstants.MILLIS_PER_DAY;
    }
    this.expireDate = new Date(expireMillis);
  }

  /**
   * Category cannot be void.
   * 
   * @param category The category.
   * @throws InvalidLicenseException if the category is void.
   */
  private void setCategory(String category) throws InvalidLicenseException {
    if (category == null || category.trim().length() == 0)
      throw new InvalidLicenseException("License category cannot be void");
    this.category = category.trim();
  }

  /**
   * Adauga eticheta definita de utilizator pe linga
   * numele specificat in licenta.
   * @param label   eticheta de adaugat, poate fi null.
   */
  public void addLabel(String label) {
    // A blank label counts as no label.
    if (label != null && label.trim().length() == 0) {
      label = null;
    }
    if (label != null) {
      // Each call appends another " <<label>>", so repeated calls stack labels.
      registrationName += " <<" + label + ">>";
    }
  }

  /**
   * Getter pentru numele de inregistrare al licentei
   * @return Numele de inregistrare cu eticheta
   * definida de utilizator.
   */
  public String getRawRegistrationName() {
    return registrationName;
  }

  /**
   * Obtine numele de inregistrare fara eticheta definita de utilizator
   * si fara sufixul de redundanta.
   * @return Numele de inregistrare fara eticheta
   * definita de utilizator.
   */
  public String getRegistrationName() {
    String name = registrationName;
    // The label is stripped before the suffix. "Name - Redundancy <<tag>>" becomes "Name".
    int pos = registrationName.indexOf(" <<");
    if (pos > 0) {
      name = registrationName.substring(0, pos);
    }
    pos = name.lastIndexOf(REDUNDANCY_SUFFIX);
    if (pos > 0) {
      name = name.substring(0, pos);
    }
    return name;
  }

  /**
   * Returns the company.
   * 
   * @return the company
   */
  public String getCompany() {
    return company;
  }

  /**
   * Returns the version.
   * 
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  /**
   * Returns the components.
   * @return the components
   */
  public List<String> getComponents() {
    return components;
  }

  /**
   * Unlike setComponents, this stores the list as given, without trimming or an emptiness check.
   */
  public void setComponentList(List components) {
    this.components = components;
  }

  /**
   * Returns the duration.
   * 
   * @return the duration
   */
  public int getDuration() {
    return duration;
  }

  /**
   * Returns the start date.
   * 
   * @return the start date
   */
  public Date getStartDate() {
    return startDate;
  }

  /**
   * @return the expire date
   */
  public Date getExpireDate() {
    return expireDate;
  }

  /**
   * Returns the category.
   * 
   * @return the category
   */
  public String getCategory() {
    return category;
  }

  /**
   * Obtine eticheta utilizatorului.
   * @return Eticheta utilizatorului definita in lic sau null daca nu exista.
   */
  public String getUserLabel() {
    String userLabel = null;
    if (registrationName != null) {
      // lastIndexOf means only the last of several labels is returned: "N <<a>> <<b>>" gives "b".
      int labelStartIdx = registrationName.lastIndexOf(" <<");
      if (labelStartIdx > 0) {
        String prelude = registrationName.substring(labelStartIdx + " <<".length());
        if (prelude.endsWith(">>")) {
          userLabel = prelude.substring(0, prelude.length() - 2);
        }
      }
    }
    return userLabel;
  }

  /**
   * For debugging.
   * 
   * @see Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append("License for: ").append(registrationName);
    buff.append("\n"); //$NON-NLS-1$
    buff.append("License category: ").append(category); //$NON-NLS-1$
    buff.append("\n"); //$NON-NLS-1$
    buff.append("Company: ").append(company); //$NON-NLS-1$
    buff.append("\n"); //$NON-NLS-1$
    // PERMANENT has no case here, so a permanent license prints no type flag.
    switch (getLicenseType()) {
      case TRIAL:
        buff.append("IsTrial: ").append(getLicenseType() == LicenseType.TRIAL); //$NON-NLS-1$
        buff.append("\n"); //$NON-NLS-1$
        break;
      case SUBSCRIPTION:
        buff.append("IsSubscription: ").append(getLicenseType() == LicenseType.SUBSCRIPTION); //$NON-NLS-1$
        buff.append("\n"); //$NON-NLS-1$
        break;
      case EVALUATION:
        buff.append("IsEvaluation: ").append(getLicenseType() == LicenseType.EVALUATION); //$NON-NLS-1$
        buff.append("\n"); //$NON-NLS-1$
        break;
      case NOT_FOR_RESALE:
        buff.append("IsNot-For-Resale: ").append(getLicenseType() == LicenseType.NOT_FOR_RESALE); //$NON-NLS-1$
        buff.append("\n"); //$NON-NLS-1$
        break;
      case DEVELOPMENT:
        buff.append("IsDevelopment: ").append(getLicenseType() == LicenseType.DEVELOPMENT); //$NON-NLS-1$
        buff.append("\n"); //$NON-NLS-1$
    }
    // Not-For-Resale and subscription print no duration. Permanent prints its days under
    // "Maintenance".
    if (getLicenseType() != LicenseType.NOT_FOR_RESALE &&
            getLicenseType() != LicenseType.SUBSCRIPTION) {
      buff.append(getLicenseType() != LicenseType.PERMANENT
              ? "Duration: " //$NON-NLS-1$
              : "Maintenance: "); //$NON-NLS-1$
      buff.append(duration);
      buff.append("\n"); //$NON-NLS-1$
    }
    buff.append("Licenses: ").append(numberOfLicenses); //$NON-NLS-1$
    buff.append("\n"); //$NON-NLS-1$
    buff.append("Components: ").append(components); //$NON-NLS-1$
    buff.append("\n"); //$NON-NLS-1$
    buff.append(("Version: ")).append(version); //$NON-NLS-1$
    buff.append("\n"); //$NON-NLS-1$
    buff.append("Start date: ").append(startDate); //$NON-NLS-1$
    buff.append("\n"); //$NON-NLS-1$
    buff.append("Expire date: ").append(expireDate); //$NON-NLS-1$
    buff.append("\n"); //$NON-NLS-1$
    return buff.toString();
  }

  /**
   * Obtine numarul de licente.
   * @return Numarul de licente asociat cheii.
   */
  public int getNumberOfLicenses() {
    return numberOfLicenses;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o) {
    boolean equal = false;
    if (o instanceof License) {
      License temp = (License) o;
      // expireDate, signature and renewalUrl are not compared. Two licenses differing only in
      // those are equal.
      equal = Equaler.verifyEquals(registrationName, temp.registrationName)
              && Equaler.verifyEquals(company, temp.company)
              && getLicenseType() == temp.getLicenseType() && duration == temp.duration
              && Equaler.verifyEquals(startDate, temp.startDate)
              && Equaler.verifyEquals(components, temp.components)
              && Equaler.verifyEquals(version, temp.version)
              && Equaler.verifyEquals(category, temp.category)
              && numberOfLicenses == temp.numberOfLicenses;
    }
    return equal;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Uses only fields that equals also compares, so equal licenses hash alike.
    int hash = getLicenseType().hashCode() + duration;
    if (registrationName != null) {
      hash += registrationName.hashCode();
    }
    if (category != null) {
      hash += category.hashCode();
    }
    return hash;
  }

  /**
   * Verifica daca o categorie este de tip floating.
   * @param category Categoria licentei.
   * @return TRUE, daca categoria se termina cu sufixul floating.
   */
  public static boolean isFloatingType(String category) {
    // The suffix match is case-sensitive.
    return category != null && category.endsWith(FLOATING_SUFFIX);
  }
  /**
   * Verifica daca o categorie este Professional/Enterprise.
   * @param category Categoria licentei.
   * @return TRUE pentru tipul Professional/Enterprise.
   */
  public static boolean isProfessionalType(String category) {
    // Exact, case-sensitive match on the whole category.
    return "Professional".equals(category) 
        || "Enterprise".equals(category);
  }

  /**
   * Criteriile de validare al versiunii licentei.
   * 
   * <UL>
   *   <LI>versiunile mai mici decat 10 sunt acceptate</LI>
   *   <LI>pentru componentele SVN- sunt acceptate doar versiunile mai mici decat 5</LI>
   *   <LI>pentru componentele Diff- si Content-Fusion nu sunt acceptate</LI>
   * </UL>
   *  
   * @param componentVersion  versiunea componentei.
   * @param components   componentele/componenta
   * @return  TRUE daca se valideaza licenta astfel. 
   */
  public static boolean isAllowedVersion(String componentVersion, List<String> components) {
    // A non-numeric version returns false. Otherwise a version below 10 is allowed, for example
    // "9" passes and "12" fails.
    boolean isOK = false;
    try {
      int version = NumberParserUtil.parseInt(componentVersion);
      isOK = version < 10;
      // The first SVN- or Diff- component ends the loop; SVN- allows only below 5. Content-Fusion
      // sets false but keeps scanning, so a later SVN- component can set it back.
      for (String testComp : components) {
        if (testComp.startsWith("SVN-")) {
          isOK = version < 5;
          break;
        } else if (testComp.startsWith("Diff-")) {
          isOK = false;
          break;
        } else if (testComp.startsWith("Content-Fusion")) {
            isOK = false;
        } 
      }
    } catch (ro.dalvetec.basic.util.NumberFormatException ex) {
      // Versiune nenumerica.
    }
    
    return isOK;
  }
  
  /**
   * Salveaza licenta in properties.
   *  
   * @param properties Propertiile.
   */
  public void storeProperties(Properties properties) {
    properties.put(REGISTRATION_NAME_KEY, registrationName);
    properties.put(COMPANY_KEY, company);
    properties.put(DATE_KEY, DATE_FORMAT.format(startDate));
    
    // Versions below 10 write the Duration key: trial days, or "-" for every other type. Newer
    // versions write a type-specific key instead.
    boolean allowedVersion = License.isAllowedVersion(version, components); 
    if (allowedVersion) {
      properties.put(DURATION_KEY, getLicenseType() == LicenseType.TRIAL ? String
              .valueOf(duration)
              : "-");
    } else {
      switch (getLicenseType()) {
        case TRIAL:
          properties.put(TRIAL_KEY, String.valueOf(duration));
          break;
        case SUBSCRIPTION:
          properties.put(SUBSCRIPTION_KEY, String.valueOf(duration));
          break;
        case EVALUATION:
          properties.put(EVALUATION_ONLY_KEY, "true");
          break;
        case NOT_FOR_RESALE:
          properties.put(NOT_FOR_RESALE_KEY, String.valueOf(duration));
          break;
        case DEVELOPMENT:
          properties.put(DEVELOPMENT_KEY, String.valueOf(duration));
          break;
        case PERMANENT:
          properties.put(MAINTENANCE_KEY, String.valueOf(duration));
        default:
          break;
      }
    }

    properties.put(LICENSE_COUNT_KEY, String.valueOf(numberOfLicenses));
    properties.put(CATEGORY_KEY, category);
    // Properties rejects null values, so a signature must be set before storing.
    properties.put(SIGNATURE_KEY, signature);
    StringBuilder componentNames = new StringBuilder();
    StringBuilder componentVersions = new StringBuilder();
    int comps = components.size();
    // Example with components [A, B]: version 9 writes Component "A, B" and Version "9, 9";
    // version 12 writes a single "12".
    for (int i = 0; i < comps; i++) {
        componentNames.append(components.get(i));
        if (allowedVersion) {
          componentVersions.append(version);
        }
        if (i < comps - 1) {
          componentNames.append(", ");
            if (allowedVersion) {
              componentVersions.append(", ");
            }
        }
    }
    if (!allowedVersion) {
      componentVersions.append(version);
    }
    // toate componentele pe un singur rand.
    properties.put(COMPONENT_KEY, componentNames.toString());
    // idem pentru versiuni
    properties.put(VERSION_KEY, componentVersions.toString());
  }

  /**
   * Gaseste versiunea pentru o anumita componenta.
   * Daca nu este gasita componenta atunci se intoarce null.
   * 
   * @param componentName Componenta.
   * @return Versiunea din licenta.
   */
  public String getVersionForComponent(String componentName) {
    // All components share one version; an exact, case-sensitive name match returns it.
    for (int i = 0; i < components.size(); i++) {
      if (components.get(i).equals(componentName)) {
        return version;
      }
    }
    
    return null;
  }

  /**
   * @return The signature
   */
  public String getSignature() {
    return signature;
  }

  /**
   * The signature is not part of equals or hashCode.
   */
  public void setSignature(String signature) {
    this.signature = signature;
  }

  /**
   * @return <code>true</code> for a permanent license, <code>false</code> otherwise.
   */
  public boolean isPermanent() {
    return getLicenseType() == LicenseType.PERMANENT;
  }

  /**
   * @return <code>true</code> for an evaluation license, <code>false</code> otherwise.
   */
  public boolean isEvaluation() {
    return getLicenseType() == LicenseType.EVALUATION;
  }

  /**
   * @return <code>true</code> for a subscription license, <code>false</code> otherwise.
   */
  public boolean isSubscription() {
    return getLicenseType() == LicenseType.SUBSCRIPTION;
  }

  /**
   * @return <code>true</code> for a Not For Resale license, <code>false</code> otherwise.
   */
  public boolean isNotForResale() {
    return getLicenseType() == LicenseType.NOT_FOR_RESALE;
  }

  /**
   * @return <code>true</code> for a trial license, <code>false</code> otherwise.
   */
  public boolean isTrial() {
    return getLicenseType() == LicenseType.TRIAL;
  }
  public boolean isDevelopment() {
    return getLicenseType() == LicenseType.DEVELOPMENT;
  }

  /**
   * Verifica daca licenta este floating
   * @return true daca licenta este floating
   */
  public boolean isFloatingCategory() {
	  return isFloatingType(category);
  }
  /**
   * Verifica daca licenta este Professional/Enterprise
   * @return  TRUE daca licenta este Professional/Enterprise.
   */
  public boolean isProfessionalCategory() {
    return isProfessionalType(category);
  }

  /**
   * @return whether this is a redundancy key
   */
  public boolean isRedundant() {
    String name = registrationName;
    // Only the label is stripped; the redundancy suffix must end what is left.
    int pos = registrationName.indexOf(" <<");
    if (pos > 0) {
      name = name.substring(0, pos);
    }
    return name.endsWith(REDUNDANCY_SUFFIX);
  }

  /**
   * Converteste cheile vechi ale licentei in cheile curente si pune
   * fiecare cheie pe un rand nou.
   * @param text Textul licentei.
   * @return Textul licentei cu cheile curente.
   */
  public static String fixLegacyKeys(String text){
    StringBuilder buff = new StringBuilder(text);
    int idx = 0;
   
    // Only the first occurrence is renamed. The "=" in the search stays in place because the
    // replaced range excludes it.
    idx = buff.indexOf(REGISTRATION_NAME_LABEL + "=");
    if(idx != -1) {
      buff.replace(idx,idx + REGISTRATION_NAME_LABEL.length()  ,REGISTRATION_NAME_KEY);
    }
    
    idx = buff.indexOf(LICENSE_COUNT_LABEL + "=");
    if(idx != -1) {
      buff.replace(idx,idx + LICENSE_COUNT_LABEL.length()  ,LICENSE_COUNT_KEY);
    }
   
    final String[] tokens = new String[]{
      COMPANY_KEY + "=",
      CATEGORY_KEY + "=",
      COMPONENT_KEY + "=",
      VERSION_KEY + "=", 
      LICENSE_COUNT_KEY + "=",
      DATE_KEY + "=",
      TRIAL_KEY + "=",
      SUBSCRIPTION_KEY + "=",
      MAINTENANCE_KEY + "=",
      DURATION_KEY + "=",
      SIGNATURE_KEY + "="
      };
    // Each search starts at the previous hit, so tokens are expected in this order. A miss sets
    // idx to -1, which indexOf treats as 0, so the next search restarts at the beginning.
    idx = 0;
    for (int i = 0; i < tokens.length; i++) {
      idx = buff.indexOf(tokens[i],idx);
      if (idx != -1) {
        // The newline goes before the token, which moves it one place to the right; the next
        // search starting at idx still finds nothing before it.
        buff.insert(idx, '\n');
      }
    }
    
    return buff.toString();
  }

  /**
   * @param u The renewal url.
   */
  public void setRenewalUrl(URL u) {
    this.renewalUrl = u;;
  }

  /**
   * @return The renewal url.
   */
  public URL getRenewalUrl() {
    return renewalUrl;
  }

  /**
   * Build a default URL for certain key types.
   * 
   * @return The renewal URL.
   */
  public String buildRenewalUrl() {
    StringBuilder b = new StringBuilder(RENEWAL_URL);
    // Only subscriptions get query parameters. Components print in list form, "[A, B]".
    // MessageFormat groups large counts by locale, for example 1000 becomes "1,000". Subscription
    // is always 366.
    if (getLicenseType().equals(LicenseType.SUBSCRIPTION)) {
      b.append(MessageFormat.format(
              "?Category={0}&Component={1}&Number_of_Licenses={2}&Subscription={3}",
              category,
              components,
              numberOfLicenses,
              LEAP_YEAR_DAYS));
    }
    
    return b.toString();
  }
  
  public LicenseType getLicenseType() {
    return licenseType;
  }


  /**
   * Indicates the License Type: PERMANENT, TRIAL, SUBSCRIPTION, EVALUATION, NOT_FOR_RESALE,
   * DEVELOPMENT.
   */
  public enum LicenseType {
    PERMANENT,
    TRIAL,
    SUBSCRIPTION,
    EVALUATION,
    NOT_FOR_RESALE,
    DEVELOPMENT
  }
}
