/* Stand-in for the outside CSS engine's catalog facade: one global resolver over the JDK's javax.xml.catalog. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.catalog.CatalogException;
import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;
import javax.xml.catalog.CatalogResolver;

/**
 * Holds the XML catalogs used to resolve system IDs and URIs.
 */
public class CatalogResolverFacade {

  /**
   * The resolver over the catalogs set last, <code>null</code> when there is none.
   */
  private static volatile CatalogResolver resolver;

  /**
   * Sets the catalogs, for the whole application.
   * 
   * @param catalogUrls The catalog URLs, in the order they are searched. Catalog files that do not
   *  exist are skipped.
   * @param prefer "public" or "system".
   * @throws IOException When a catalog cannot be read.
   */
  public static void setCatalogs(String[] catalogUrls, String prefer) throws IOException {
    List<URI> uris = new ArrayList<>();
    for (String catalogUrl : catalogUrls) {
      URI uri = URI.create(catalogUrl);
      if (!"file".equals(uri.getScheme()) || new File(uri).exists()) {
        uris.add(uri);
      }
    }
    if (uris.isEmpty()) {
      resolver = null;
    } else {
      CatalogFeatures features = CatalogFeatures.builder()
          .with(CatalogFeatures.Feature.PREFER, prefer)
          .with(CatalogFeatures.Feature.RESOLVE, "continue")
          .build();
      try {
        resolver = CatalogManager.catalogResolver(features, uris.toArray(new URI[uris.size()]));
      } catch (CatalogException | IllegalArgumentException e) {
        throw new IOException("Cannot read the catalogs " + uris + ": " + e.getMessage(), e);
      }
    }
  }

  /**
   * @return The resolver over the catalogs set last (it resolves entities, system IDs and URIs,
   *  giving <code>null</code> for what no catalog maps), or <code>null</code> when no catalog is set.
   */
  public static CatalogResolver getResolver() {
    return resolver;
  }
}
