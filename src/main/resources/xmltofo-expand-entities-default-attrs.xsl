<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the document. Entities, DTD default attributes and XIncludes are expanded by the parser
     that reads it; the copy drops the DOCTYPE. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="2.0">
  <xsl:output method="xml" indent="no"/>
  <xsl:template match="/">
    <xsl:copy-of select="."/>
  </xsl:template>
</xsl:stylesheet>
