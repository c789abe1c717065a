<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the document and, when page rules are given, puts the css:pages fragment in as the
     first child of the document element, so the styled document carries its page rules. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="2.0"
    xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">
  <xsl:output method="xml" indent="no"/>

  <!-- The css:pages element built from the CSS page rules. -->
  <xsl:param name="pages" as="node()?" select="()"/>
  <!-- True when the pages fragment must be embedded. -->
  <xsl:param name="generate-pages" as="xs:boolean" select="false()"/>

  <xsl:template match="/*">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:if test="$generate-pages">
        <xsl:copy-of select="$pages"/>
      </xsl:if>
      <xsl:copy-of select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/">
    <xsl:apply-templates select="node()"/>
  </xsl:template>

  <xsl:template match="/node()" priority="-1">
    <xsl:copy-of select="."/>
  </xsl:template>
</xsl:stylesheet>
