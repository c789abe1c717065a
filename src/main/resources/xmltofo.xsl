<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the styled document (elements carrying css:* attributes and generated css:* content, wrapped
  in css:root / css:page-sequence, with the css:pages fragment of the @page rules) into XSL-FO for
  Apache FOP.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:fox="http://xmlgraphics.apache.org/fop/extensions"
    xmlns:css="http://www.w3.org/1998/CSS"
    xmlns:f="urn:css2fo:functions"
    exclude-result-prefixes="xs css f">

  <xsl:output method="xml" indent="no" encoding="UTF-8"/>

  <!-- The name of the application, written as the PDF creator tool. -->
  <xsl:param name="application-name" select="''"/>
  <!-- The version of the application. -->
  <xsl:param name="application-version" select="''"/>
  <!-- The build timestamp of the application (not written: the output carries no varying data). -->
  <xsl:param name="application-build-timestamp" select="''"/>
  <!-- 'yes' to write a named destination for every element ID. -->
  <xsl:param name="generate-named-destinations" select="'no'"/>

  <!-- The page rules fragment, embedded by pages-add-page-rules.xsl. -->
  <xsl:variable name="pages" select="(/*/css:pages, //css:pages)[1]"/>
  <!-- The page sequences made by the page slicing stage. -->
  <xsl:variable name="sequences" select="/*/css:page-sequence"/>
  <!-- Built-in page defaults, used where no page rule gives a value. -->
  <xsl:variable name="default-page-width" select="'8.5in'"/>
  <xsl:variable name="default-page-height" select="'11in'"/>
  <xsl:variable name="default-page-margin" select="'0.75in'"/>

  <!-- Element IDs; an HTML anchor without an ID is named by its name attribute. -->
  <xsl:key name="source-ids" match="*[not(self::css:*)][f:own-id(.)]" use="f:own-id(.)"/>
  <xsl:key name="fo-ids" match="*[@id]" use="string(@id)"/>

  <!-- ==================================================================================== -->
  <!-- Document                                                                              -->
  <!-- ==================================================================================== -->

  <xsl:template match="/">
    <!-- First pass: the page sequences. The second pass (mode fix) drops duplicate IDs and
         references to IDs that do not exist. -->
    <xsl:variable name="body">
      <xsl:choose>
        <xsl:when test="$sequences">
          <xsl:for-each select="$sequences">
            <xsl:call-template name="page-sequence">
              <xsl:with-param name="name" select="string(@page)"/>
              <xsl:with-param name="initial-page-number" select="string(@initial-page-number)"/>
              <xsl:with-param name="rest" select="@page-position = 'rest'"/>
              <xsl:with-param name="content" select="node()"/>
              <xsl:with-param name="index" select="position()"/>
            </xsl:call-template>
          </xsl:for-each>
        </xsl:when>
        <xsl:otherwise>
          <xsl:call-template name="page-sequence">
            <xsl:with-param name="name" select="''"/>
            <xsl:with-param name="initial-page-number" select="''"/>
            <xsl:with-param name="rest" select="false()"/>
            <xsl:with-param name="content" select="/*"/>
            <xsl:with-param name="index" select="1"/>
          </xsl:call-template>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:variable>

    <xsl:variable name="lang" select="(//*[not(self::css:*)]/(@xml:lang, @lang))[1]"/>
    <fo:root>
      <xsl:if test="matches(string($lang), '^[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*$')">
        <xsl:attribute name="xml:lang" select="$lang"/>
      </xsl:if>
      <fo:layout-master-set>
        <xsl:for-each select="f:page-names()">
          <xsl:call-template name="page-masters">
            <xsl:with-param name="name" select="."/>
          </xsl:call-template>
        </xsl:for-each>
      </fo:layout-master-set>
      <xsl:call-template name="declarations"/>
      <xsl:call-template name="bookmarks">
        <xsl:with-param name="body" select="$body"/>
      </xsl:call-template>
      <xsl:call-template name="destinations">
        <xsl:with-param name="body" select="$body"/>
      </xsl:call-template>
      <xsl:apply-templates select="$body/node()" mode="fix"/>
    </fo:root>
  </xsl:template>

  <!-- Second pass: a copy of the FO that keeps only the first element carrying a given ID and
       drops references to IDs that are not there. -->
  <xsl:template match="node()" mode="fix">
    <xsl:copy>
      <xsl:apply-templates select="@*, node()" mode="fix"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@*" mode="fix">
    <xsl:copy/>
  </xsl:template>

  <xsl:template match="@id" mode="fix">
    <xsl:if test="key('fo-ids', string(.), root(.))[1] is ..">
      <xsl:copy/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="fo:basic-link[@internal-destination]" mode="fix">
    <xsl:choose>
      <xsl:when test="key('fo-ids', string(@internal-destination), root(.))">
        <xsl:copy>
          <xsl:apply-templates select="@*, node()" mode="fix"/>
        </xsl:copy>
      </xsl:when>
      <xsl:otherwise>
        <fo:inline>
          <xsl:apply-templates select="@* except @internal-destination, node()" mode="fix"/>
        </fo:inline>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="fo:page-number-citation[not(key('fo-ids', string(@ref-id), root(.)))]" mode="fix"/>

  <!-- ==================================================================================== -->
  <!-- Page masters                                                                          -->
  <!-- ==================================================================================== -->

  <!-- The page names used by the page sequences. -->
  <xsl:function name="f:page-names" as="xs:string*">
    <xsl:variable name="names" select="distinct-values(for $s in $sequences return f:page-name($s/@page))"/>
    <xsl:sequence select="if (empty($names)) then 'css2fo-default' else $names"/>
  </xsl:function>

  <xsl:function name="f:page-name" as="xs:string">
    <xsl:param name="name"/>
    <xsl:sequence select="if (normalize-space($name) = ('', 'auto')) then 'css2fo-default' else normalize-space($name)"/>
  </xsl:function>

  <!-- The pseudo-classes of a css:page, without colons. -->
  <xsl:function name="f:page-pseudos" as="xs:string*">
    <xsl:param name="page" as="element()"/>
    <xsl:sequence select="for $t in tokenize(normalize-space($page/@pseudo), '\s+')[. != ''] return replace($t, '^:', '')"/>
  </xsl:function>

  <!-- The page rules that apply to a page name, whatever their pseudo-classes. -->
  <xsl:function name="f:named-pages" as="element()*">
    <xsl:param name="name" as="xs:string"/>
    <xsl:sequence select="$pages/css:page[not(normalize-space(@name)) or @name = $name]"/>
  </xsl:function>

  <!-- The page variants of a page name: 'first' (the first page of the document, when this
       name starts it), 'nfirst' (the first page of each sequence of this name, for the rules that
       name it), then 'right' and 'left', or 'any'. -->
  <xsl:function name="f:variants" as="xs:string*">
    <xsl:param name="name" as="xs:string"/>
    <xsl:variable name="pseudos" select="for $p in f:named-pages($name) return f:page-pseudos($p)"/>
    <xsl:variable name="named-pseudos" select="for $p in f:named-pages($name)[@name = $name] return f:page-pseudos($p)"/>
    <xsl:sequence select="(if ($pseudos = 'first' and $name = f:page-names()[1]) then 'first' else (),
        if ($named-pseudos = 'first') then 'nfirst' else (),
        if ($pseudos = ('left', 'right')) then ('right', 'left') else 'any')"/>
  </xsl:function>

  <!-- The pseudo-classes that hold on the pages of a variant. -->
  <xsl:function name="f:variant-pseudos" as="xs:string*">
    <xsl:param name="name" as="xs:string"/>
    <xsl:param name="variant" as="xs:string"/>
    <xsl:sequence select="if ($variant = ('first', 'nfirst')) then ('first', f:variants($name)[. = 'right'])
        else if ($variant = 'any') then () else $variant"/>
  </xsl:function>

  <!-- The cascade for a page variant: a page element with the winning css:property of each name
       and, for each margin box, a box element with its winning properties. The page rules come
       sorted by specificity, so the last declaration wins, an important one before any other. -->
  <xsl:function name="f:resolve-page" as="element()">
    <xsl:param name="name" as="xs:string"/>
    <xsl:param name="variant" as="xs:string"/>
    <xsl:variable name="pseudos" select="f:variant-pseudos($name, $variant)"/>
    <xsl:variable name="applying" select="f:named-pages($name)[every $t in f:page-pseudos(.) satisfies $t = $pseudos]
        [not($variant = 'nfirst' and f:page-pseudos(.) = 'first' and not(@name = $name))]"/>
    <page>
      <xsl:sequence select="f:cascade($applying/css:property)"/>
      <xsl:for-each-group select="$applying/*[not(self::css:property)]" group-by="local-name()">
        <box name="{current-grouping-key()}">
          <xsl:sequence select="f:cascade(current-group()/css:property)"/>
        </box>
      </xsl:for-each-group>
    </page>
  </xsl:function>

  <xsl:function name="f:cascade" as="element()*">
    <xsl:param name="properties" as="element()*"/>
    <xsl:for-each-group select="$properties" group-by="@name">
      <xsl:variable name="important" select="current-group()[@important = 'true']"/>
      <xsl:sequence select="if ($important) then $important[last()] else current-group()[last()]"/>
    </xsl:for-each-group>
  </xsl:function>

  <xsl:function name="f:page-value" as="xs:string?">
    <xsl:param name="page" as="element()"/>
    <xsl:param name="property" as="xs:string"/>
    <xsl:sequence select="$page/css:property[@name = $property]/@value[normalize-space() != ''][1]/normalize-space()"/>
  </xsl:function>

  <!-- The page geometry in points: width, height, then the top, right, bottom and left margins. -->
  <xsl:function name="f:page-geometry" as="xs:double*">
    <xsl:param name="page" as="element()"/>
    <xsl:variable name="w" select="f:pt((f:page-value($page, 'width'), $default-page-width)[1], 0)"/>
    <xsl:variable name="h" select="f:pt((f:page-value($page, 'height'), $default-page-height)[1], 0)"/>
    <xsl:variable name="w1" select="if (exists($w)) then $w else f:pt($default-page-width, 0)"/>
    <xsl:variable name="h1" select="if (exists($h)) then $h else f:pt($default-page-height, 0)"/>
    <xsl:variable name="orientation" select="f:page-value($page, 'orientation')"/>
    <xsl:variable name="swap" select="($orientation = 'landscape' and $w1 lt $h1) or ($orientation = 'portrait' and $w1 gt $h1)"/>
    <xsl:variable name="width" select="if ($swap) then $h1 else $w1"/>
    <xsl:variable name="height" select="if ($swap) then $w1 else $h1"/>
    <xsl:sequence select="$width, $height,
        for $side in ('top', 'right', 'bottom', 'left')
        return (f:pt(f:page-value($page, concat('margin-', $side)), $width), f:pt($default-page-margin, 0))[1]"/>
  </xsl:function>

  <!-- The margin boxes of each page region. -->
  <xsl:variable name="region-boxes" as="element()*">
    <region side="before" boxes="top-left-corner top-left top-center top-right top-right-corner"/>
    <region side="after" boxes="bottom-left-corner bottom-left bottom-center bottom-right bottom-right-corner"/>
    <region side="start" boxes="left-top left-middle left-bottom"/>
    <region side="end" boxes="right-top right-middle right-bottom"/>
  </xsl:variable>

  <!-- The margin boxes of a resolved page that have content. -->
  <xsl:function name="f:content-boxes" as="element()*">
    <xsl:param name="page" as="element()"/>
    <xsl:param name="side" as="xs:string"/>
    <xsl:variable name="names" select="tokenize($region-boxes[@side = $side]/@boxes, ' ')"/>
    <xsl:sequence select="$page/box[@name = $names][css:property[@name = 'content']/*]"/>
  </xsl:function>

  <xsl:function name="f:region-name" as="xs:string">
    <xsl:param name="name" as="xs:string"/>
    <xsl:param name="variant" as="xs:string"/>
    <xsl:param name="side" as="xs:string"/>
    <xsl:sequence select="concat('css-', $name, '-', $variant, '-', $side)"/>
  </xsl:function>

  <xsl:template name="page-masters">
    <xsl:param name="name" as="xs:string"/>
    <xsl:variable name="variants" select="f:variants($name)"/>
    <xsl:for-each select="$variants">
      <xsl:variable name="variant" select="."/>
      <xsl:variable name="page" select="f:resolve-page($name, $variant)"/>
      <xsl:variable name="g" select="f:page-geometry($page)"/>
      <fo:simple-page-master master-name="{$name}--{$variant}" page-width="{f:pts($g[1])}" page-height="{f:pts($g[2])}">
        <fo:region-body margin-top="{f:pts($g[3])}" margin-right="{f:pts($g[4])}"
            margin-bottom="{f:pts($g[5])}" margin-left="{f:pts($g[6])}">
          <xsl:variable name="background" select="f:color(f:page-value($page, 'background-color'))"/>
          <xsl:if test="$background != ''">
            <xsl:attribute name="background-color" select="$background"/>
          </xsl:if>
          <xsl:variable name="image" select="f:page-value($page, 'background-image')[starts-with(., 'url(')]"/>
          <xsl:if test="exists($image)">
            <xsl:attribute name="background-image" select="$image"/>
            <xsl:attribute name="background-repeat" select="(f:page-value($page, 'background-repeat')[. = ('repeat', 'repeat-x', 'repeat-y', 'no-repeat')], 'repeat')[1]"/>
          </xsl:if>
        </fo:region-body>
        <xsl:if test="f:content-boxes($page, 'before')">
          <fo:region-before region-name="{f:region-name($name, $variant, 'before')}" extent="{f:pts($g[3])}" precedence="true"/>
        </xsl:if>
        <xsl:if test="f:content-boxes($page, 'after')">
          <fo:region-after region-name="{f:region-name($name, $variant, 'after')}" extent="{f:pts($g[5])}" precedence="true"/>
        </xsl:if>
        <xsl:if test="f:content-boxes($page, 'start')">
          <fo:region-start region-name="{f:region-name($name, $variant, 'start')}" extent="{f:pts($g[6])}"/>
        </xsl:if>
        <xsl:if test="f:content-boxes($page, 'end')">
          <fo:region-end region-name="{f:region-name($name, $variant, 'end')}" extent="{f:pts($g[4])}"/>
        </xsl:if>
      </fo:simple-page-master>
    </xsl:for-each>
    <xsl:call-template name="page-sequence-master">
      <xsl:with-param name="master-name" select="$name"/>
      <xsl:with-param name="name" select="$name"/>
      <xsl:with-param name="variants" select="$variants[. != 'first']"/>
    </xsl:call-template>
    <xsl:if test="$variants = 'first'">
      <!-- For the sequence that starts the document. -->
      <xsl:call-template name="page-sequence-master">
        <xsl:with-param name="master-name" select="concat($name, '--document')"/>
        <xsl:with-param name="name" select="$name"/>
        <xsl:with-param name="variants" select="$variants[. != 'nfirst']"/>
      </xsl:call-template>
    </xsl:if>
    <xsl:if test="$variants = 'nfirst'">
      <!-- For the sequences that continue a page group: no first page. -->
      <xsl:call-template name="page-sequence-master">
        <xsl:with-param name="master-name" select="concat($name, '--rest')"/>
        <xsl:with-param name="name" select="$name"/>
        <xsl:with-param name="variants" select="$variants[not(. = ('first', 'nfirst'))]"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template name="page-sequence-master">
    <xsl:param name="master-name" as="xs:string"/>
    <xsl:param name="name" as="xs:string"/>
    <xsl:param name="variants" as="xs:string*"/>
    <fo:page-sequence-master master-name="{$master-name}">
      <fo:repeatable-page-master-alternatives>
        <xsl:for-each select="$variants[. = ('first', 'nfirst')]">
          <fo:conditional-page-master-reference page-position="first" master-reference="{$name}--{.}"/>
        </xsl:for-each>
        <xsl:if test="$variants = 'right'">
          <fo:conditional-page-master-reference odd-or-even="odd" master-reference="{$name}--right"/>
          <fo:conditional-page-master-reference odd-or-even="even" master-reference="{$name}--left"/>
        </xsl:if>
        <xsl:if test="$variants = 'any'">
          <fo:conditional-page-master-reference master-reference="{$name}--any"/>
        </xsl:if>
      </fo:repeatable-page-master-alternatives>
    </fo:page-sequence-master>
  </xsl:template>

  <!-- ==================================================================================== -->
  <!-- Page sequences                                                                        -->
  <!-- ==================================================================================== -->

  <xsl:template name="page-sequence">
    <xsl:param name="name" as="xs:string"/>
    <xsl:param name="initial-page-number" as="xs:string"/>
    <xsl:param name="rest" as="xs:boolean"/>
    <xsl:param name="content" as="node()*"/>
    <xsl:param name="index" as="xs:integer"/>
    <xsl:variable name="page-name" select="f:page-name($name)"/>
    <xsl:variable name="variants" select="f:variants($page-name)"/>
    <xsl:variable name="resolved" select="for $v in $variants return f:resolve-page($page-name, $v)"/>
    <xsl:variable name="format" select="($resolved/box/css:property[@name = 'content']//css:counter[@name = 'page']/@format)[1]"/>
    <xsl:variable name="content-root" select="($content/descendant-or-self::*[not(self::css:*)])[1]"/>
    <fo:page-sequence id="css2fo-sequence-{$index}" force-page-count="no-force"
        master-reference="{if ($index = 1 and $variants = 'first') then concat($page-name, '--document')
            else if ($rest and $variants = 'nfirst') then concat($page-name, '--rest') else $page-name}"
        format="{f:page-number-format($format)}" font-family="serif" font-size="12pt">
      <!-- The margin boxes take the fonts and colour of the root element. Relative values would
           apply twice, so only absolute ones are taken. -->
      <xsl:apply-templates select="$content-root/(@css:font-family, @css:color,
          @css:font-size[matches(f:len(.), '(pt|pc|in|cm|mm)$')])" mode="prop">
        <xsl:with-param name="kind" select="'text'"/>
      </xsl:apply-templates>
      <xsl:if test="$initial-page-number castable as xs:integer">
        <xsl:attribute name="initial-page-number" select="$initial-page-number"/>
      </xsl:if>
      <xsl:if test="($content-root, $content-root/*[not(self::css:*)][1])/@css:direction = 'rtl'">
        <xsl:attribute name="writing-mode" select="'rl-tb'"/>
      </xsl:if>
      <xsl:for-each select="$variants">
        <xsl:variable name="variant" select="."/>
        <xsl:variable name="page" select="$resolved[position() = index-of($variants, $variant)]"/>
        <xsl:for-each select="$region-boxes/@side">
          <xsl:variable name="boxes" select="f:content-boxes($page, string(.))"/>
          <xsl:if test="$boxes">
            <fo:static-content flow-name="{f:region-name($page-name, $variant, string(.))}">
              <xsl:call-template name="margin-boxes">
                <xsl:with-param name="page" select="$page"/>
                <xsl:with-param name="side" select="string(.)"/>
                <xsl:with-param name="boxes" select="$boxes"/>
              </xsl:call-template>
            </fo:static-content>
          </xsl:if>
        </xsl:for-each>
      </xsl:for-each>
      <xsl:if test="$content/descendant-or-self::css:footnote-call">
        <fo:static-content flow-name="xsl-footnote-separator">
          <fo:block>
            <fo:leader leader-pattern="rule" leader-length="30%" rule-thickness="0.5pt"/>
          </fo:block>
        </fo:static-content>
      </xsl:if>
      <fo:flow flow-name="xsl-region-body">
        <fo:block>
          <xsl:apply-templates select="$content/self::css:string-set" mode="marker"/>
          <xsl:apply-templates select="$content" mode="flow"/>
        </fo:block>
      </fo:flow>
    </fo:page-sequence>
  </xsl:template>

  <xsl:function name="f:page-number-format" as="xs:string">
    <xsl:param name="format" as="xs:string?"/>
    <xsl:sequence select="
        if ($format = 'decimal-leading-zero') then '01'
        else if ($format = 'lower-roman') then 'i'
        else if ($format = 'upper-roman') then 'I'
        else if ($format = ('lower-alpha', 'lower-latin')) then 'a'
        else if ($format = ('upper-alpha', 'upper-latin')) then 'A'
        else '1'"/>
  </xsl:function>

  <!-- The margin boxes of one page region, each an absolutely placed block container. -->
  <xsl:template name="margin-boxes">
    <xsl:param name="page" as="element()"/>
    <xsl:param name="side" as="xs:string"/>
    <xsl:param name="boxes" as="element()*"/>
    <xsl:variable name="g" select="f:page-geometry($page)"/>
    <xsl:variable name="horizontal" select="$side = ('before', 'after')"/>
    <!-- The length of the region along its boxes, and the space before and after the middle boxes
         (the corners). -->
    <xsl:variable name="length" select="if ($horizontal) then $g[1] else $g[2] - $g[3] - $g[5]"/>
    <xsl:variable name="lead" select="if ($horizontal) then $g[6] else 0"/>
    <xsl:variable name="trail" select="if ($horizontal) then $g[4] else 0"/>
    <xsl:variable name="thickness" select="if ($side = 'before') then $g[3] else if ($side = 'after') then $g[5]
        else if ($side = 'start') then $g[6] else $g[4]"/>
    <xsl:variable name="available" select="$length - $lead - $trail"/>
    <xsl:variable name="first" select="$boxes[matches(@name, '-(left|top)$')]"/>
    <xsl:variable name="middle" select="$boxes[matches(@name, '-(center|middle)$')]"/>
    <xsl:variable name="last" select="$boxes[matches(@name, '-(right|bottom)$')]"/>
    <xsl:variable name="middle-size" select="if (not($middle)) then 0 else if ($first or $last) then $available div 3 else $available"/>
    <xsl:variable name="side-size" select="if ($middle) then ($available - $middle-size) div 2
        else if ($first and $last) then $available div 2 else $available"/>
    <fo:block>
      <xsl:for-each select="$boxes">
        <xsl:variable name="box" select="."/>
        <xsl:variable name="position" select="
            if (ends-with(@name, '-corner')) then (if (contains(@name, '-left-')) then (0, $lead) else ($length - $trail, $trail))
            else if ($box intersect $first) then ($lead, $side-size)
            else if ($box intersect $middle) then ($lead + (if ($first or $last) then $side-size else 0), $middle-size)
            else ($lead + $available - $side-size, $side-size)"/>
        <xsl:variable name="styled" as="element()">
          <box>
            <xsl:for-each select="css:property[@name != 'content'][@value][matches(@name, '^[a-zA-Z][a-zA-Z0-9\-]*$')]">
              <xsl:attribute name="css:{@name}" select="@value"/>
            </xsl:for-each>
          </box>
        </xsl:variable>
        <xsl:variable name="default-align" select="
            if (matches(@name, '(top|bottom)-left$|right-corner$')) then 'left'
            else if (matches(@name, '(top|bottom)-right$|left-corner$')) then 'right' else 'center'"/>
        <xsl:variable name="default-vertical" select="
            if (matches(@name, '(left|right)-top$')) then 'before'
            else if (matches(@name, '(left|right)-bottom$')) then 'after' else 'center'"/>
        <fo:block-container absolute-position="absolute" display-align="{$default-vertical}"
            left="{f:pts(if ($horizontal) then $position[1] else 0)}"
            top="{f:pts(if ($horizontal) then 0 else $position[1])}"
            width="{f:pts(if ($horizontal) then $position[2] else $thickness)}"
            height="{f:pts(if ($horizontal) then $thickness else $position[2])}">
          <xsl:apply-templates select="$styled/(@css:background-color, @css:*[starts-with(local-name(), 'border-')],
              @css:*[starts-with(local-name(), 'padding-')], @css:vertical-align)" mode="prop">
            <xsl:with-param name="kind" select="'box'"/>
          </xsl:apply-templates>
          <fo:block text-align="{$default-align}" start-indent="0pt" end-indent="0pt">
            <xsl:apply-templates select="$styled/(@* except (@css:background-color, @css:*[starts-with(local-name(), 'border-')],
                @css:*[starts-with(local-name(), 'padding-')], @css:vertical-align))" mode="prop">
              <xsl:with-param name="kind" select="'box'"/>
            </xsl:apply-templates>
            <xsl:apply-templates select="css:property[@name = 'content']/*" mode="static"/>
          </fo:block>
        </fo:block-container>
      </xsl:for-each>
    </fo:block>
  </xsl:template>

  <!-- ==================================================================================== -->
  <!-- Document information, bookmarks, destinations                                         -->
  <!-- ==================================================================================== -->

  <xsl:template name="declarations">
    <xsl:variable name="title" select="normalize-space(((//css:oxy-pdf-meta-title)[1]/f:static-text(.),
        (//*[local-name() = 'title'][parent::*[local-name() = 'head']])[1])[1])"/>
    <xsl:variable name="author" select="normalize-space((//css:oxy-pdf-meta-author)[1]/f:static-text(.))"/>
    <xsl:variable name="description" select="normalize-space((//css:oxy-pdf-meta-description)[1]/f:static-text(.))"/>
    <xsl:variable name="keywords" select="string-join(distinct-values((//css:oxy-pdf-meta-keywords, //css:oxy-pdf-meta-keyword)/normalize-space(f:static-text(.))[. != '']), ', ')"/>
    <xsl:variable name="custom" select="//css:oxy-pdf-meta-custom[normalize-space(@name)]"/>
    <xsl:variable name="creator" select="normalize-space(concat($application-name, ' ', $application-version))"/>
    <xsl:if test="$title != '' or $author != '' or $description != '' or $keywords != '' or $custom or $creator != ''">
      <fo:declarations>
        <x:xmpmeta xmlns:x="adobe:ns:meta/">
          <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
            <rdf:Description rdf:about="" xmlns:dc="http://purl.org/dc/elements/1.1/">
              <xsl:if test="$title != ''">
                <dc:title><rdf:Alt><rdf:li xml:lang="x-default"><xsl:value-of select="$title"/></rdf:li></rdf:Alt></dc:title>
              </xsl:if>
              <xsl:if test="$author != ''">
                <dc:creator><rdf:Seq><rdf:li><xsl:value-of select="$author"/></rdf:li></rdf:Seq></dc:creator>
              </xsl:if>
              <xsl:if test="$description != ''">
                <dc:description><rdf:Alt><rdf:li xml:lang="x-default"><xsl:value-of select="$description"/></rdf:li></rdf:Alt></dc:description>
              </xsl:if>
            </rdf:Description>
            <xsl:if test="$keywords != ''">
              <rdf:Description rdf:about="" xmlns:pdf="http://ns.adobe.com/pdf/1.3/">
                <pdf:Keywords><xsl:value-of select="$keywords"/></pdf:Keywords>
              </rdf:Description>
            </xsl:if>
            <xsl:if test="$creator != ''">
              <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/">
                <xmp:CreatorTool><xsl:value-of select="$creator"/></xmp:CreatorTool>
              </rdf:Description>
            </xsl:if>
          </rdf:RDF>
        </x:xmpmeta>
        <xsl:if test="$custom">
          <pdf:info xmlns:pdf="http://xmlgraphics.apache.org/fop/extensions/pdf">
            <xsl:for-each-group select="$custom" group-by="normalize-space(@name)">
              <pdf:name key="{current-grouping-key()}"><xsl:value-of select="normalize-space(f:static-text(current-group()[1]))"/></pdf:name>
            </xsl:for-each-group>
          </pdf:info>
        </xsl:if>
      </fo:declarations>
    </xsl:if>
  </xsl:template>

  <!-- The bookmark tree, nested by bookmark level. -->
  <xsl:template name="bookmarks">
    <xsl:param name="body"/>
    <xsl:variable name="items" as="element()*">
      <xsl:for-each select="//*[not(self::css:*)][css:bookmark-label or css:before/css:bookmark-label or css:after/css:bookmark-label]
          [not(ancestor-or-self::*/@css:display = 'none')]">
        <xsl:variable name="id" select="f:target-id(.)"/>
        <xsl:variable name="label" select="normalize-space(string-join(
            (css:before/css:bookmark-label, css:bookmark-label, css:after/css:bookmark-label)[1]/f:static-text(.), ''))"/>
        <xsl:if test="$label != '' and key('fo-ids', $id, $body)">
          <bookmark id="{$id}" label="{$label}" level="{f:bookmark-level(.)}" state="{@css:bookmark-state}"/>
        </xsl:if>
      </xsl:for-each>
    </xsl:variable>
    <xsl:if test="$items">
      <fo:bookmark-tree>
        <xsl:sequence select="f:bookmark-nodes($items)"/>
      </fo:bookmark-tree>
    </xsl:if>
  </xsl:template>

  <xsl:function name="f:bookmark-level" as="xs:double">
    <xsl:param name="e" as="element()"/>
    <xsl:variable name="level" select="($e/@css:bookmark-level, $e/css:before/@css:bookmark-level)[. castable as xs:double][1]"/>
    <xsl:sequence select="if (exists($level)) then number($level)
        else if (matches(local-name($e), '^h[1-6]$')) then number(substring(local-name($e), 2)) else 1"/>
  </xsl:function>

  <!-- The bookmarks of a run of items: each item holds the items after it that have a deeper
       level, up to the next item of its level or higher. -->
  <xsl:function name="f:bookmark-nodes" as="element()*">
    <xsl:param name="items" as="element()*"/>
    <xsl:variable name="level" select="min(for $i in $items return number($i/@level))"/>
    <xsl:for-each-group select="$items" group-starting-with="*[number(@level) le $level]">
      <fo:bookmark internal-destination="{@id}" starting-state="{if (@state = 'closed') then 'hide' else 'show'}">
        <fo:bookmark-title><xsl:value-of select="@label"/></fo:bookmark-title>
        <xsl:sequence select="f:bookmark-nodes(subsequence(current-group(), 2))"/>
      </fo:bookmark>
    </xsl:for-each-group>
  </xsl:function>

  <!-- Named destinations: the review anchors always, the element IDs when asked for. -->
  <xsl:template name="destinations">
    <xsl:param name="body"/>
    <xsl:variable name="review-ids" select="distinct-values(//css:review-note/@id)"/>
    <xsl:for-each select="distinct-values($body//@id)">
      <xsl:if test=". = $review-ids or ($generate-named-destinations = 'yes' and key('source-ids', ., $root))">
        <fox:destination internal-destination="{.}"/>
      </xsl:if>
    </xsl:for-each>
  </xsl:template>

  <xsl:variable name="root" select="/"/>

  <!-- ==================================================================================== -->
  <!-- Flow content                                                                          -->
  <!-- ==================================================================================== -->

  <xsl:template match="text()" mode="flow">
    <xsl:value-of select="."/>
  </xsl:template>

  <!-- The first letter (with the punctuation before it) of an element that has a css:first-letter
       takes the styles of that pseudo-element. -->
  <xsl:template match="text()[normalize-space()][ancestor::*[css:first-letter]]" mode="flow">
    <xsl:variable name="owner" select="ancestor::*[css:first-letter][1]"/>
    <xsl:choose>
      <xsl:when test=". is (($owner//text()[normalize-space()] except $owner//css:*//text()))[1]">
        <xsl:variable name="letter" select="replace(., '^\s*(\p{P}*\S).*$', '$1', 's')"/>
        <xsl:value-of select="substring-before(., $letter)"/>
        <fo:inline>
          <xsl:apply-templates select="$owner/css:first-letter/@css:*" mode="prop">
            <xsl:with-param name="kind" select="'inline'"/>
          </xsl:apply-templates>
          <xsl:value-of select="$letter"/>
        </fo:inline>
        <xsl:value-of select="substring-after(., $letter)"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="comment() | processing-instruction()" mode="flow"/>

  <!-- Generated content and page data are placed by the templates of their element. -->
  <xsl:template match="css:*" mode="flow"/>

  <!-- A review anchor, planted where a comment stands. -->
  <xsl:template match="css:review-note[@id]" mode="flow">
    <fo:inline id="{@id}"/>
  </xsl:template>

  <xsl:template match="css:reference-orientation-container" mode="flow">
    <fo:block-container reference-orientation="{@reference-orientation}">
      <fo:block start-indent="0pt" end-indent="0pt">
        <xsl:apply-templates mode="flow"/>
      </fo:block>
    </fo:block-container>
  </xsl:template>

  <xsl:template match="*[namespace-uri() = 'http://www.w3.org/2000/svg'][local-name() = 'svg']" mode="flow" priority="3">
    <fo:instream-foreign-object>
      <xsl:copy-of select="."/>
    </fo:instream-foreign-object>
  </xsl:template>

  <xsl:template match="*[namespace-uri() = 'http://www.w3.org/1998/Math/MathML']" mode="flow" priority="3">
    <xsl:value-of select="."/>
  </xsl:template>

  <xsl:template match="*" mode="flow">
    <xsl:variable name="display" select="f:display(.)"/>
    <xsl:choose>
      <xsl:when test="$display = 'none'"/>
      <xsl:when test="css:footnote-call and not(ancestor::*[css:footnote-call])">
        <xsl:call-template name="footnote"/>
      </xsl:when>
      <xsl:when test="local-name() = 'img' and normalize-space(@src) and not(css:content-on-element)">
        <xsl:call-template name="image">
          <xsl:with-param name="display" select="$display"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:when test="local-name() = 'br' and namespace-uri() = ('', 'http://www.w3.org/1999/xhtml') and not(css:before | css:after)">
        <fo:block/>
      </xsl:when>
      <xsl:when test="$display = 'list-item'">
        <xsl:call-template name="list-item"/>
      </xsl:when>
      <xsl:when test="$display = ('table', 'inline-table')">
        <xsl:call-template name="table"/>
      </xsl:when>
      <xsl:when test="$display = 'contents'">
        <xsl:call-template name="content"/>
      </xsl:when>
      <xsl:when test="$display = ('inline', 'inline-block', 'inline-flex', 'inline-grid', 'ruby', 'ruby-base', 'ruby-text')">
        <xsl:call-template name="inline"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="block"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:function name="f:display" as="xs:string">
    <xsl:param name="e" as="element()"/>
    <xsl:sequence select="if ($e/@css:display) then normalize-space($e/@css:display) else 'inline'"/>
  </xsl:function>

  <!-- The ID an element carries in the FO: its own ID, or a generated one for the elements that
       bookmarks point to. -->
  <xsl:function name="f:fo-id" as="xs:string?">
    <xsl:param name="e" as="element()"/>
    <xsl:sequence select="if (f:own-id($e) or $e/css:bookmark-label or $e/(css:before, css:after)/css:bookmark-label)
        then f:target-id($e) else ()"/>
  </xsl:function>

  <xsl:function name="f:target-id" as="xs:string">
    <xsl:param name="e" as="element()"/>
    <xsl:variable name="own" select="f:own-id($e)"/>
    <xsl:sequence select="if ($own != '' and key('source-ids', $own, root($e))[1] is $e) then $own else generate-id($e)"/>
  </xsl:function>

  <xsl:function name="f:own-id" as="xs:string">
    <xsl:param name="e" as="element()"/>
    <xsl:sequence select="normalize-space(($e/@id, $e/@xml:id, $e[local-name() = 'a']/@name)[1])"/>
  </xsl:function>

  <xsl:template name="id">
    <xsl:param name="e" select="." as="element()"/>
    <xsl:variable name="id" select="f:fo-id($e)"/>
    <xsl:if test="exists($id)">
      <xsl:attribute name="id" select="$id"/>
    </xsl:if>
    <!-- The language, for hyphenation and the tagged PDF. -->
    <xsl:variable name="lang" select="($e/@xml:lang, $e/@lang)[1]"/>
    <xsl:if test="matches(string($lang), '^[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*$')">
      <xsl:attribute name="xml:lang" select="$lang"/>
    </xsl:if>
  </xsl:template>

  <!-- The link an element starts: its css:link, unless its parent has the same one. -->
  <xsl:function name="f:own-link" as="xs:string?">
    <xsl:param name="e" as="element()"/>
    <xsl:variable name="link" select="normalize-space($e/@css:link)"/>
    <xsl:sequence select="if ($link != '' and not($e/parent::*/@css:link = $e/@css:link)) then $link else ()"/>
  </xsl:function>

  <!-- The element content: markers, generated content before, the children (or the element's
       own generated content), generated content after; wrapped in a link when the element
       starts one. -->
  <xsl:template name="content">
    <xsl:param name="e" select="." as="element()"/>
    <xsl:param name="markers" select="true()"/>
    <xsl:if test="$markers">
      <xsl:apply-templates select="$e/css:string-set" mode="marker"/>
    </xsl:if>
    <xsl:variable name="link" select="f:own-link($e)"/>
    <xsl:choose>
      <xsl:when test="exists($link)">
        <fo:basic-link fox:alt-text="{$link}">
          <xsl:sequence select="f:link-destination($e, $link)"/>
          <xsl:call-template name="inner-content">
            <xsl:with-param name="e" select="$e"/>
          </xsl:call-template>
        </fo:basic-link>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="inner-content">
          <xsl:with-param name="e" select="$e"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="inner-content">
    <xsl:param name="e" as="element()"/>
    <xsl:apply-templates select="$e/css:before" mode="generated"/>
    <xsl:choose>
      <xsl:when test="$e/css:content-on-element">
        <xsl:apply-templates select="$e/css:content-on-element/*" mode="static"/>
        <xsl:apply-templates select="$e/css:review-note" mode="flow"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:apply-templates select="$e/node()" mode="flow"/>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:apply-templates select="$e/css:after" mode="generated"/>
  </xsl:template>

  <xsl:function name="f:link-destination" as="attribute()">
    <xsl:param name="e" as="element()"/>
    <xsl:param name="link" as="xs:string"/>
    <xsl:variable name="base" select="string(base-uri($e))"/>
    <xsl:variable name="absolute" select="f:resolve($link, $e)"/>
    <xsl:choose>
      <xsl:when test="starts-with($link, '#')">
        <xsl:attribute name="internal-destination" select="substring($link, 2)"/>
      </xsl:when>
      <xsl:when test="contains($absolute, '#') and substring-before($absolute, '#') = $base and $base != ''">
        <xsl:attribute name="internal-destination" select="substring-after($absolute, '#')"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:attribute name="external-destination" select="concat('url(''', replace($absolute, '''', '%27'), ''')')"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:function>

  <!-- A reference resolved against the document base; references with a scheme stay as they are. -->
  <xsl:function name="f:resolve" as="xs:string">
    <xsl:param name="reference" as="xs:string"/>
    <xsl:param name="e" as="node()"/>
    <xsl:variable name="ref" select="normalize-space($reference)"/>
    <xsl:variable name="base" select="base-uri($e)"/>
    <xsl:sequence select="if (matches($ref, '^[a-zA-Z][a-zA-Z0-9+.\-]*:') or empty($base) or string($base) = '') then $ref
        else string(resolve-uri(iri-to-uri($ref), $base))"/>
  </xsl:function>

  <xsl:template name="block">
    <xsl:param name="e" select="." as="element()"/>
    <xsl:variable name="width" select="f:len($e/@css:width)"/>
    <xsl:variable name="height" select="f:len($e/@css:height)"/>
    <xsl:variable name="direction" select="$e/@css:direction[. = ('rtl', 'ltr')]"/>
    <xsl:choose>
      <xsl:when test="$width != '' or $height != '' or $direction">
        <!-- A sized or right-to-left block: a block container holding the block. -->
        <fo:block-container>
          <xsl:call-template name="id">
            <xsl:with-param name="e" select="$e"/>
          </xsl:call-template>
          <xsl:if test="$width != ''">
            <xsl:attribute name="inline-progression-dimension" select="$width"/>
          </xsl:if>
          <xsl:if test="$height != ''">
            <xsl:attribute name="block-progression-dimension" select="$height"/>
          </xsl:if>
          <xsl:if test="$direction">
            <xsl:attribute name="writing-mode" select="if ($direction = 'rtl') then 'rl-tb' else 'lr-tb'"/>
          </xsl:if>
          <!-- FOP places a block container by its own margin alone, so its indents are written out
               from the inherited ones. -->
          <xsl:attribute name="start-indent" select="f:container-indent($e, 'start-indent', 'left')"/>
          <xsl:attribute name="end-indent" select="f:container-indent($e, 'end-indent', 'right')"/>
          <xsl:apply-templates select="$e/@css:*" mode="prop">
            <xsl:with-param name="kind" select="'container'"/>
          </xsl:apply-templates>
          <fo:block start-indent="0pt" end-indent="0pt">
            <xsl:apply-templates select="$e/@css:*" mode="prop">
              <xsl:with-param name="kind" select="'text'"/>
            </xsl:apply-templates>
            <xsl:call-template name="content">
              <xsl:with-param name="e" select="$e"/>
            </xsl:call-template>
          </fo:block>
        </fo:block-container>
      </xsl:when>
      <xsl:otherwise>
        <fo:block>
          <xsl:call-template name="id">
            <xsl:with-param name="e" select="$e"/>
          </xsl:call-template>
          <xsl:apply-templates select="$e/@css:*" mode="prop">
            <xsl:with-param name="kind" select="'block'"/>
          </xsl:apply-templates>
          <xsl:call-template name="content">
            <xsl:with-param name="e" select="$e"/>
          </xsl:call-template>
        </fo:block>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:function name="f:container-indent" as="xs:string">
    <xsl:param name="e" as="element()"/>
    <xsl:param name="indent" as="xs:string"/>
    <xsl:param name="side" as="xs:string"/>
    <xsl:variable name="border" select="$e/@css:*[local-name() = concat('border-', $side, '-width')]"/>
    <xsl:variable name="parts" select="
        f:len($e/@css:*[local-name() = concat('margin-', $side)]),
        if ($e/@css:*[local-name() = concat('border-', $side, '-style')][not(. = ('none', 'hidden'))])
        then (if ($border = 'thin') then '0.5pt' else if ($border = 'thick') then '2pt' else (f:len($border)[. != ''], '1pt')[1]) else (),
        f:len($e/@css:*[local-name() = concat('padding-', $side)])"/>
    <xsl:sequence select="string-join((concat('inherited-property-value(', $indent, ')'), $parts[. != ''][not(ends-with(., '%'))]), ' + ')"/>
  </xsl:function>

  <xsl:template name="inline">
    <xsl:param name="e" select="." as="element()"/>
    <xsl:variable name="bidi" select="$e/@css:direction and $e/@css:unicode-bidi = ('embed', 'bidi-override', 'isolate', 'isolate-override')"/>
    <fo:inline>
      <xsl:call-template name="id">
        <xsl:with-param name="e" select="$e"/>
      </xsl:call-template>
      <xsl:apply-templates select="$e/@css:*" mode="prop">
        <xsl:with-param name="kind" select="'inline'"/>
      </xsl:apply-templates>
      <xsl:choose>
        <xsl:when test="$bidi">
          <fo:bidi-override direction="{if ($e/@css:direction = 'rtl') then 'rtl' else 'ltr'}"
              unicode-bidi="{if (contains($e/@css:unicode-bidi, 'override')) then 'bidi-override' else 'embed'}">
            <xsl:call-template name="content">
              <xsl:with-param name="e" select="$e"/>
            </xsl:call-template>
          </fo:bidi-override>
        </xsl:when>
        <xsl:otherwise>
          <xsl:call-template name="content">
            <xsl:with-param name="e" select="$e"/>
          </xsl:call-template>
        </xsl:otherwise>
      </xsl:choose>
    </fo:inline>
  </xsl:template>

  <!-- Generated content of ::before and ::after. -->
  <xsl:template match="css:before | css:after" mode="generated">
    <xsl:variable name="block" select="not(f:display(.) = ('inline', 'inline-block'))"/>
    <xsl:element name="{if ($block) then 'fo:block' else 'fo:inline'}">
      <xsl:apply-templates select="@css:*" mode="prop">
        <xsl:with-param name="kind" select="if ($block) then 'block' else 'inline'"/>
      </xsl:apply-templates>
      <xsl:apply-templates select="*" mode="static"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="css:*" mode="marker"/>

  <!-- A string-set becomes a marker that the margin boxes retrieve. -->
  <xsl:template match="css:string-set[normalize-space(@name)]" mode="marker">
    <fo:marker marker-class-name="{normalize-space(@name)}">
      <xsl:value-of select="f:static-text(.)"/>
    </fo:marker>
  </xsl:template>

  <!-- ==================================================================================== -->
  <!-- Static (generated) content                                                            -->
  <!-- ==================================================================================== -->

  <xsl:template match="*" mode="static"/>

  <xsl:template match="css:text" mode="static">
    <xsl:variable name="text">
      <xsl:call-template name="text-lines">
        <xsl:with-param name="text" select="string(.)"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="@css:*">
        <fo:inline>
          <xsl:apply-templates select="@css:*" mode="prop">
            <xsl:with-param name="kind" select="'inline'"/>
          </xsl:apply-templates>
          <xsl:sequence select="$text"/>
        </fo:inline>
      </xsl:when>
      <xsl:otherwise>
        <xsl:sequence select="$text"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Text with U+2028 line separators turned into line breaks. -->
  <xsl:template name="text-lines">
    <xsl:param name="text" as="xs:string"/>
    <xsl:for-each select="tokenize($text, '&#x2028;')">
      <xsl:if test="position() > 1">
        <fo:block/>
      </xsl:if>
      <xsl:value-of select="."/>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="css:counter" mode="static">
    <xsl:choose>
      <xsl:when test="@value">
        <xsl:value-of select="@value"/>
      </xsl:when>
      <xsl:when test="lower-case(@name) = 'page'">
        <fo:page-number/>
      </xsl:when>
      <xsl:when test="lower-case(@name) = 'pages'">
        <fo:page-number-citation-last ref-id="css2fo-sequence-{max((count($sequences), 1))}"/>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="css:string" mode="static">
    <fo:retrieve-marker retrieve-class-name="{normalize-space(@name)}" retrieve-boundary="document"
        retrieve-position="{if (@position = 'last') then 'last-ending-within-page'
            else if (@position = 'start') then 'first-including-carryover'
            else 'first-starting-within-page'}"/>
  </xsl:template>

  <xsl:template match="css:uri[normalize-space(@uri)]" mode="static">
    <fo:external-graphic src="url('{replace(f:resolve(@uri, .), '''', '%27')}')"/>
  </xsl:template>

  <xsl:template match="css:leader" mode="static">
    <xsl:variable name="pattern" select="string(@pattern)"/>
    <fo:leader>
      <xsl:choose>
        <xsl:when test="$pattern = ('dotted', '.')">
          <xsl:attribute name="leader-pattern" select="'dots'"/>
        </xsl:when>
        <xsl:when test="$pattern = 'solid'">
          <xsl:attribute name="leader-pattern" select="'rule'"/>
        </xsl:when>
        <xsl:when test="$pattern = ('space', ' ', '')">
          <xsl:attribute name="leader-pattern" select="'space'"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:attribute name="leader-pattern" select="'use-content'"/>
          <xsl:value-of select="$pattern"/>
        </xsl:otherwise>
      </xsl:choose>
    </fo:leader>
  </xsl:template>

  <xsl:template match="css:target-counter[normalize-space(@url-fragment)]" mode="static">
    <fo:page-number-citation ref-id="{replace(normalize-space(@url-fragment), '^.*#', '')}"/>
  </xsl:template>

  <xsl:template match="css:reference-orientation-container-pmb" mode="static">
    <fo:block-container reference-orientation="{@reference-orientation}">
      <fo:block start-indent="0pt" end-indent="0pt">
        <xsl:apply-templates select="*" mode="static"/>
      </fo:block>
    </fo:block-container>
  </xsl:template>

  <!-- The plain text of generated content (bookmarks, metadata, markers). -->
  <xsl:function name="f:static-text" as="xs:string">
    <xsl:param name="e" as="node()"/>
    <xsl:sequence select="string-join(for $c in $e/* return
        if ($c/self::css:text) then string($c)
        else if ($c/self::css:counter) then string($c/@value)
        else if ($c/self::css:content) then f:element-text($e/ancestor::*[not(self::css:*)][1])
        else '', '')"/>
  </xsl:function>

  <!-- The text of an element, without its generated content. -->
  <xsl:function name="f:element-text" as="xs:string">
    <xsl:param name="e" as="element()?"/>
    <xsl:sequence select="normalize-space(string-join($e//text()[not(ancestor::css:*[. >> $e])], ''))"/>
  </xsl:function>

  <!-- ==================================================================================== -->
  <!-- Images                                                                                -->
  <!-- ==================================================================================== -->

  <xsl:template name="image">
    <xsl:param name="display" as="xs:string"/>
    <xsl:variable name="graphic">
      <fo:external-graphic src="url('{replace(f:resolve(@src, .), '''', '%27')}')">
        <xsl:call-template name="id"/>
        <xsl:variable name="width" select="(f:len(@css:width), f:len(@width[matches(., '^\s*[0-9.]+\s*$')]/concat(normalize-space(), 'px')),
            f:len(@width[matches(., '^\s*[0-9.]+%\s*$')]))[. != ''][1]"/>
        <xsl:variable name="height" select="(f:len(@css:height), f:len(@height[matches(., '^\s*[0-9.]+\s*$')]/concat(normalize-space(), 'px')))[. != ''][1]"/>
        <xsl:choose>
          <xsl:when test="ends-with($width, '%')">
            <!-- A width relative to the containing block: the image is scaled to it. -->
            <xsl:attribute name="inline-progression-dimension" select="$width"/>
            <xsl:attribute name="content-width" select="'scale-to-fit'"/>
            <xsl:attribute name="content-height" select="'scale-to-fit'"/>
            <xsl:attribute name="scaling" select="'uniform'"/>
          </xsl:when>
          <xsl:when test="exists($width) or exists($height)">
            <xsl:attribute name="content-width" select="($width, 'auto')[1]"/>
            <xsl:attribute name="content-height" select="($height, 'auto')[1]"/>
            <xsl:if test="not(exists($width) and exists($height))">
              <xsl:attribute name="scaling" select="'uniform'"/>
            </xsl:if>
          </xsl:when>
          <xsl:otherwise>
            <xsl:attribute name="content-width" select="'scale-down-to-fit'"/>
            <xsl:attribute name="inline-progression-dimension.maximum" select="'100%'"/>
            <xsl:attribute name="scaling" select="'uniform'"/>
          </xsl:otherwise>
        </xsl:choose>
        <xsl:if test="normalize-space(@alt)">
          <xsl:attribute name="fox:alt-text" select="normalize-space(@alt)"/>
        </xsl:if>
        <xsl:apply-templates select="@css:*" mode="prop">
          <xsl:with-param name="kind" select="'graphic'"/>
        </xsl:apply-templates>
      </fo:external-graphic>
    </xsl:variable>
    <xsl:variable name="linked">
      <xsl:choose>
        <xsl:when test="exists(f:own-link(.))">
          <fo:basic-link fox:alt-text="{f:own-link(.)}">
            <xsl:sequence select="f:link-destination(., f:own-link(.))"/>
            <xsl:sequence select="$graphic"/>
          </fo:basic-link>
        </xsl:when>
        <xsl:otherwise>
          <xsl:sequence select="$graphic"/>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="$display = ('inline', 'inline-block')">
        <xsl:sequence select="$linked"/>
      </xsl:when>
      <xsl:otherwise>
        <fo:block>
          <xsl:apply-templates select="@css:*" mode="prop">
            <xsl:with-param name="kind" select="'block'"/>
          </xsl:apply-templates>
          <xsl:sequence select="$linked"/>
        </fo:block>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- ==================================================================================== -->
  <!-- Footnotes                                                                             -->
  <!-- ==================================================================================== -->

  <xsl:template name="footnote">
    <fo:footnote>
      <fo:inline>
        <xsl:apply-templates select="css:footnote-call/@css:*" mode="prop">
          <xsl:with-param name="kind" select="'inline'"/>
        </xsl:apply-templates>
        <xsl:apply-templates select="css:footnote-call/*" mode="static"/>
      </fo:inline>
      <fo:footnote-body>
        <fo:block start-indent="0pt" end-indent="0pt" text-indent="0pt">
          <xsl:call-template name="id"/>
          <xsl:apply-templates select="@css:*" mode="prop">
            <xsl:with-param name="kind" select="'text'"/>
          </xsl:apply-templates>
          <fo:inline>
            <xsl:apply-templates select="css:footnote-marker/@css:*" mode="prop">
              <xsl:with-param name="kind" select="'inline'"/>
            </xsl:apply-templates>
            <xsl:apply-templates select="css:footnote-marker/*" mode="static"/>
          </fo:inline>
          <xsl:call-template name="content">
            <xsl:with-param name="markers" select="false()"/>
          </xsl:call-template>
        </fo:block>
      </fo:footnote-body>
    </fo:footnote>
  </xsl:template>

  <!-- ==================================================================================== -->
  <!-- Lists                                                                                 -->
  <!-- ==================================================================================== -->

  <xsl:template name="list-item">
    <xsl:variable name="marker" select="css:*[local-name() = 'marker'][1]"/>
    <xsl:variable name="type" select="normalize-space((ancestor-or-self::*[@css:list-style-type][1]/@css:list-style-type, 'disc')[1])"/>
    <xsl:variable name="image" select="ancestor-or-self::*[@css:list-style-image][1]/@css:list-style-image[starts-with(normalize-space(.), 'url(')]"/>
    <xsl:variable name="inside" select="ancestor-or-self::*[@css:list-style-position][1]/@css:list-style-position = 'inside'"/>
    <xsl:variable name="content">
      <xsl:choose>
        <xsl:when test="$marker/*">
          <xsl:apply-templates select="$marker/*" mode="static"/>
        </xsl:when>
        <xsl:when test="$image">
          <fo:external-graphic src="{normalize-space($image)}"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:value-of select="f:list-marker($type, f:list-item-number(.))"/>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <!-- The ::marker styles, when there are any, apply to the label. -->
    <xsl:variable name="label">
      <xsl:choose>
        <xsl:when test="$marker">
          <fo:inline>
            <xsl:apply-templates select="$marker/@css:*" mode="prop">
              <xsl:with-param name="kind" select="'inline'"/>
            </xsl:apply-templates>
            <xsl:sequence select="$content"/>
          </fo:inline>
        </xsl:when>
        <xsl:otherwise>
          <xsl:sequence select="$content"/>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <fo:list-block provisional-distance-between-starts="0pt" provisional-label-separation="0pt">
      <xsl:call-template name="id"/>
      <xsl:apply-templates select="@css:*" mode="prop">
        <xsl:with-param name="kind" select="'block'"/>
      </xsl:apply-templates>
      <fo:list-item>
        <fo:list-item-label start-indent="body-start() - 3em" end-indent="label-end() + 0.5em">
          <fo:block text-align="end" text-indent="0pt">
            <xsl:if test="not($inside)">
              <xsl:sequence select="$label"/>
            </xsl:if>
          </fo:block>
        </fo:list-item-label>
        <fo:list-item-body start-indent="body-start()">
          <fo:block>
            <xsl:if test="$inside">
              <xsl:sequence select="$label"/>
              <xsl:text> </xsl:text>
            </xsl:if>
            <xsl:call-template name="content"/>
          </fo:block>
        </fo:list-item-body>
      </fo:list-item>
    </fo:list-block>
  </xsl:template>

  <!-- The ordinal of a list item: from the list's start attribute and the value attributes. -->
  <xsl:function name="f:list-item-number" as="xs:integer">
    <xsl:param name="item" as="element()"/>
    <xsl:variable name="items" select="($item/preceding-sibling::*[@css:display = 'list-item'], $item)"/>
    <xsl:variable name="valued" select="$items[@value castable as xs:integer][last()]"/>
    <xsl:variable name="start" select="($item/../@start[. castable as xs:integer], 1)[1]"/>
    <xsl:sequence select="if ($valued) then xs:integer($valued/@value) + count($items) - count($valued/preceding-sibling::*[@css:display = 'list-item']) - 1
        else xs:integer($start) + count($items) - 1"/>
  </xsl:function>

  <xsl:function name="f:list-marker" as="xs:string">
    <xsl:param name="type" as="xs:string"/>
    <xsl:param name="number" as="xs:integer"/>
    <xsl:variable name="format" select="
        if ($type = 'decimal') then '1'
        else if ($type = 'decimal-leading-zero') then '01'
        else if ($type = 'lower-roman') then 'i'
        else if ($type = 'upper-roman') then 'I'
        else if ($type = ('lower-alpha', 'lower-latin')) then 'a'
        else if ($type = ('upper-alpha', 'upper-latin')) then 'A'
        else if ($type = 'lower-greek') then '&#x3b1;'
        else ''"/>
    <xsl:sequence select="
        if ($type = 'none') then ''
        else if ($type = 'circle') then '&#x25e6;'
        else if ($type = 'square') then '&#x25aa;'
        else if ($format = '') then '&#x2022;'
        else if ($number lt 1) then concat($number, '.')
        else concat(f:format-number($number, $format), '.')"/>
  </xsl:function>

  <xsl:function name="f:format-number" as="xs:string">
    <xsl:param name="number" as="xs:integer"/>
    <xsl:param name="format" as="xs:string"/>
    <xsl:variable name="formatted">
      <xsl:number value="$number" format="{$format}"/>
    </xsl:variable>
    <xsl:sequence select="string($formatted)"/>
  </xsl:function>

  <!-- ==================================================================================== -->
  <!-- Tables                                                                                -->
  <!-- ==================================================================================== -->

  <xsl:template name="table">
    <xsl:variable name="table" select="."/>
    <xsl:variable name="parts" select="*[not(self::css:*)][f:display(.) != 'none']"/>
    <xsl:variable name="captions" select="$parts[f:display(.) = 'table-caption']"/>
    <xsl:variable name="rows" select="f:table-rows(.)"/>
    <xsl:variable name="columns" select="$parts[f:display(.) = 'table-column'] | $parts[f:display(.) = 'table-column-group']/*[f:display(.) = 'table-column']"/>
    <xsl:variable name="count" select="max((0, count($columns), for $r in $rows return sum(for $c in f:row-cells($r) return f:span($c/@colspan))))"/>
    <fo:block>
      <xsl:call-template name="id"/>
      <xsl:apply-templates select="@css:*" mode="prop">
        <xsl:with-param name="kind" select="'table-outer'"/>
      </xsl:apply-templates>
      <xsl:apply-templates select="css:string-set" mode="marker"/>
      <xsl:apply-templates select="css:before" mode="generated"/>
      <xsl:apply-templates select="$captions[not(@css:caption-side = 'bottom')]" mode="caption"/>
      <xsl:apply-templates select="(* | */*)[self::css:review-note]" mode="flow"/>
      <!-- Content that is neither a row, a cell, a column nor a caption. -->
      <xsl:apply-templates select="$parts[not(f:display(.) = ('table-caption', 'table-column', 'table-column-group',
          'table-row', 'table-cell', 'table-row-group', 'table-header-group', 'table-footer-group'))]" mode="flow"/>
      <xsl:if test="$rows">
        <fo:table table-layout="fixed" width="{(f:len(@css:width), '100%')[. != ''][1]}">
          <xsl:apply-templates select="@css:*" mode="prop">
            <xsl:with-param name="kind" select="'table'"/>
          </xsl:apply-templates>
          <xsl:variable name="first-row-cells" select="f:row-cells($rows[1])"/>
          <xsl:for-each select="1 to $count">
            <xsl:variable name="i" select="."/>
            <xsl:variable name="width" select="(f:len($columns[$i]/@css:width), f:len($columns[$i]/@width[matches(., '^\s*[0-9.]+%?\s*$')]/replace(normalize-space(), '^([0-9.]+)$', '$1px')),
                f:len($first-row-cells[count($first-row-cells) = $count][$i][not(@colspan) or @colspan = '1']/@css:width))[. != ''][1]"/>
            <fo:table-column column-width="{($width, 'proportional-column-width(1)')[1]}"/>
          </xsl:for-each>
          <xsl:variable name="header" select="$parts[f:display(.) = 'table-header-group'][f:table-rows(.)][1]"/>
          <xsl:variable name="footer" select="$parts[f:display(.) = 'table-footer-group'][f:table-rows(.)][1]"/>
          <xsl:if test="$header">
            <fo:table-header start-indent="0pt" end-indent="0pt">
              <xsl:apply-templates select="$header/@css:*" mode="prop">
                <xsl:with-param name="kind" select="'group'"/>
              </xsl:apply-templates>
              <xsl:apply-templates select="f:table-rows($header)" mode="row"/>
            </fo:table-header>
          </xsl:if>
          <xsl:if test="$footer">
            <fo:table-footer start-indent="0pt" end-indent="0pt">
              <xsl:apply-templates select="$footer/@css:*" mode="prop">
                <xsl:with-param name="kind" select="'group'"/>
              </xsl:apply-templates>
              <xsl:apply-templates select="f:table-rows($footer)" mode="row"/>
            </fo:table-footer>
          </xsl:if>
          <xsl:for-each-group select="$parts[not(. is $header or . is $footer)][f:display(.) = ('table-row', 'table-cell',
              'table-row-group', 'table-header-group', 'table-footer-group')]"
              group-adjacent="if (f:display(.) = ('table-row', 'table-cell')) then 'rows' else generate-id(.)">
            <xsl:variable name="group-rows" select="if (current-grouping-key() = 'rows') then current-group() else f:table-rows(.)"/>
            <xsl:if test="$group-rows">
              <fo:table-body start-indent="0pt" end-indent="0pt">
                <xsl:if test="current-grouping-key() != 'rows'">
                  <xsl:apply-templates select="@css:*" mode="prop">
                    <xsl:with-param name="kind" select="'group'"/>
                  </xsl:apply-templates>
                </xsl:if>
                <xsl:apply-templates select="$group-rows" mode="row"/>
              </fo:table-body>
            </xsl:if>
          </xsl:for-each-group>
        </fo:table>
      </xsl:if>
      <xsl:apply-templates select="$captions[@css:caption-side = 'bottom']" mode="caption"/>
      <xsl:apply-templates select="css:after" mode="generated"/>
    </fo:block>
  </xsl:template>

  <!-- The rows of a table or row group; a cell that stands outside a row counts as a row. -->
  <xsl:function name="f:table-rows" as="element()*">
    <xsl:param name="e" as="element()"/>
    <xsl:variable name="parts" select="$e/*[not(self::css:*)][f:display(.) != 'none']"/>
    <xsl:sequence select="$parts[f:display(.) = ('table-row', 'table-cell')]
        | (if (f:display($e) = ('table', 'inline-table')) then $parts[f:display(.) = ('table-row-group', 'table-header-group', 'table-footer-group')]/f:table-rows(.) else ())"/>
  </xsl:function>

  <xsl:function name="f:row-cells" as="element()*">
    <xsl:param name="row" as="element()"/>
    <xsl:sequence select="if (f:display($row) = 'table-cell') then $row
        else $row/*[not(self::css:*)][f:display(.) != 'none']"/>
  </xsl:function>

  <xsl:function name="f:span" as="xs:integer">
    <xsl:param name="span" as="attribute()?"/>
    <xsl:sequence select="if ($span castable as xs:integer and xs:integer($span) ge 1) then xs:integer($span) else 1"/>
  </xsl:function>

  <xsl:template match="*" mode="caption">
    <fo:block>
      <xsl:call-template name="id"/>
      <xsl:apply-templates select="@css:*" mode="prop">
        <xsl:with-param name="kind" select="'block'"/>
      </xsl:apply-templates>
      <xsl:call-template name="content"/>
    </fo:block>
  </xsl:template>

  <xsl:template match="*" mode="row">
    <xsl:choose>
      <xsl:when test="f:display(.) = 'table-cell'">
        <fo:table-row>
          <xsl:apply-templates select="." mode="cell"/>
        </fo:table-row>
      </xsl:when>
      <xsl:otherwise>
        <xsl:variable name="cells" select="f:row-cells(.)"/>
        <fo:table-row>
          <xsl:call-template name="id"/>
          <xsl:apply-templates select="@css:*" mode="prop">
            <xsl:with-param name="kind" select="'row'"/>
          </xsl:apply-templates>
          <xsl:for-each select="$cells">
            <xsl:apply-templates select="." mode="cell">
              <xsl:with-param name="extra" select="if (position() = 1) then ../css:review-note else ()"/>
            </xsl:apply-templates>
          </xsl:for-each>
          <xsl:if test="not($cells)">
            <fo:table-cell>
              <fo:block>
                <xsl:apply-templates select="css:review-note" mode="flow"/>
              </fo:block>
            </fo:table-cell>
          </xsl:if>
        </fo:table-row>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*" mode="cell">
    <xsl:param name="extra" select="()"/>
    <fo:table-cell>
      <xsl:call-template name="id"/>
      <xsl:if test="f:span(@colspan) gt 1">
        <xsl:attribute name="number-columns-spanned" select="f:span(@colspan)"/>
      </xsl:if>
      <xsl:if test="f:span(@rowspan) gt 1">
        <xsl:attribute name="number-rows-spanned" select="f:span(@rowspan)"/>
      </xsl:if>
      <xsl:if test="f:display(.) = 'table-cell'">
        <xsl:apply-templates select="@css:*" mode="prop">
          <xsl:with-param name="kind" select="'cell'"/>
        </xsl:apply-templates>
      </xsl:if>
      <fo:block>
        <xsl:apply-templates select="$extra" mode="flow"/>
        <xsl:choose>
          <xsl:when test="f:display(.) = 'table-cell'">
            <xsl:call-template name="content"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:apply-templates select="." mode="flow"/>
          </xsl:otherwise>
        </xsl:choose>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <!-- ==================================================================================== -->
  <!-- CSS properties to FO properties                                                       -->
  <!-- Kinds: block, text (inherited text properties only), container (the box of a sized    -->
  <!-- block), inline, table-outer (the block around a table), table, group, row, cell,      -->
  <!-- graphic, box (a page margin box).                                                     -->
  <!-- ==================================================================================== -->

  <xsl:template match="@*" mode="prop"/>

  <xsl:function name="f:text-kind" as="xs:boolean">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:sequence select="$kind = ('block', 'text', 'inline', 'table-outer', 'group', 'row', 'cell', 'box')"/>
  </xsl:function>

  <xsl:template match="@css:font-family" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="f:text-kind($kind) and f:font-family(.) != ''">
      <xsl:attribute name="font-family" select="f:font-family(.)"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:font-size" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="normalize-space(.)"/>
    <xsl:variable name="size" select="if ($value = ('xx-small', 'x-small', 'small', 'medium', 'large', 'x-large', 'xx-large', 'larger', 'smaller'))
        then $value else f:len($value)"/>
    <xsl:if test="f:text-kind($kind) and $size != ''">
      <xsl:attribute name="font-size" select="$size"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:font-weight | @css:font-style | @css:font-variant | @css:text-transform | @css:visibility" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="allowed" select="
        if (local-name() = 'font-weight') then ('normal', 'bold', 'bolder', 'lighter', '100', '200', '300', '400', '500', '600', '700', '800', '900')
        else if (local-name() = 'font-style') then ('normal', 'italic', 'oblique')
        else if (local-name() = 'font-variant') then ('normal', 'small-caps')
        else if (local-name() = 'text-transform') then ('none', 'capitalize', 'uppercase', 'lowercase')
        else ('visible', 'hidden', 'collapse')"/>
    <xsl:variable name="value" select="replace(normalize-space(.), '\.0$', '')"/>
    <xsl:if test="f:text-kind($kind) and $value = $allowed">
      <xsl:attribute name="{local-name()}" select="$value"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:color" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="f:text-kind($kind) and f:color(.) != ''">
      <xsl:attribute name="color" select="f:color(.)"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:text-align | @css:text-align-last" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="normalize-space(.)"/>
    <xsl:if test="f:text-kind($kind) and $kind != 'inline' and $value = ('left', 'right', 'center', 'justify', 'start', 'end')">
      <xsl:attribute name="{local-name()}" select="$value"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:text-indent | @css:letter-spacing | @css:word-spacing" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="if (normalize-space(.) = 'normal' and local-name() != 'text-indent') then 'normal' else f:len(.)"/>
    <xsl:if test="f:text-kind($kind) and $value != '' and not(local-name() = 'text-indent' and $kind = 'inline')">
      <xsl:attribute name="{local-name()}" select="$value"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:line-height" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="normalize-space(.)"/>
    <xsl:variable name="height" select="if ($value = 'normal' or $value castable as xs:double) then $value else f:len($value)"/>
    <xsl:if test="f:text-kind($kind) and $height != ''">
      <xsl:attribute name="line-height" select="$height"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:text-decoration-line" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="lines" select="tokenize(normalize-space(.), ' ')[. = ('underline', 'overline', 'line-through', 'none')]"/>
    <xsl:if test="f:text-kind($kind) and exists($lines)">
      <xsl:attribute name="text-decoration" select="if ($lines = 'none') then 'none' else string-join($lines, ' ')"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:white-space" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="normalize-space(.)"/>
    <xsl:if test="f:text-kind($kind)">
      <xsl:choose>
        <xsl:when test="$value = ('pre', 'pre-wrap', 'break-spaces')">
          <xsl:attribute name="white-space-treatment" select="'preserve'"/>
          <xsl:attribute name="white-space-collapse" select="'false'"/>
          <xsl:attribute name="linefeed-treatment" select="'preserve'"/>
          <xsl:attribute name="wrap-option" select="if ($value = 'pre') then 'no-wrap' else 'wrap'"/>
        </xsl:when>
        <xsl:when test="$value = 'pre-line'">
          <xsl:attribute name="linefeed-treatment" select="'preserve'"/>
          <xsl:attribute name="wrap-option" select="'wrap'"/>
        </xsl:when>
        <xsl:when test="$value = 'nowrap'">
          <xsl:attribute name="wrap-option" select="'no-wrap'"/>
        </xsl:when>
        <xsl:when test="$value = 'normal'">
          <xsl:attribute name="white-space-treatment" select="'ignore-if-surrounding-linefeed'"/>
          <xsl:attribute name="white-space-collapse" select="'true'"/>
          <xsl:attribute name="linefeed-treatment" select="'treat-as-space'"/>
          <xsl:attribute name="wrap-option" select="'wrap'"/>
        </xsl:when>
      </xsl:choose>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:hyphens" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="f:text-kind($kind)">
      <xsl:attribute name="hyphenate" select="if (normalize-space(.) = 'auto') then 'true' else 'false'"/>
    </xsl:if>
  </xsl:template>

  <!-- Margins: vertical ones become spaces, so adjacent margins collapse as in CSS. -->
  <xsl:template match="@css:margin-top | @css:margin-bottom | @css:margin-left | @css:margin-right" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="f:len(.)"/>
    <xsl:variable name="side" select="substring-after(local-name(), 'margin-')"/>
    <xsl:if test="$value != ''">
      <xsl:choose>
        <xsl:when test="$kind = ('block', 'table-outer') or ($kind = 'container' and $side = ('top', 'bottom'))">
          <xsl:attribute name="{if ($side = 'top') then 'space-before' else if ($side = 'bottom') then 'space-after' else local-name()}" select="$value"/>
        </xsl:when>
        <xsl:when test="$kind = ('inline', 'graphic') and $side = ('left', 'right')">
          <xsl:attribute name="{if ($side = 'left') then 'space-start' else 'space-end'}" select="$value"/>
        </xsl:when>
      </xsl:choose>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:padding-top | @css:padding-bottom | @css:padding-left | @css:padding-right" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="f:len(.)"/>
    <xsl:if test="$value != '' and not(starts-with($value, '-')) and $kind = ('block', 'container', 'inline', 'table', 'cell', 'graphic', 'box')">
      <xsl:attribute name="{local-name()}" select="$value"/>
      <xsl:call-template name="zero-margin">
        <xsl:with-param name="kind" select="$kind"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <!-- In FO, padding and borders move the content of a block only when the margin on that side is
       given, as in CSS; so the margin is written as zero when the CSS leaves it out. -->
  <xsl:template name="zero-margin">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="side" select="replace(local-name(), '^(padding|border)-(left|right).*$', '$2')"/>
    <xsl:if test="$kind = ('block', 'table') and $side = ('left', 'right')
        and not(../@css:*[local-name() = concat('margin-', $side)][f:len(.) != ''])">
      <xsl:attribute name="margin-{$side}" select="'0pt'"/>
    </xsl:if>
  </xsl:template>

  <xsl:function name="f:box-kind" as="xs:boolean">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:sequence select="$kind = ('block', 'container', 'inline', 'table', 'row', 'cell', 'graphic', 'box')"/>
  </xsl:function>

  <xsl:template match="@css:*[matches(local-name(), '^border-(top|bottom|left|right)-(style|width|color)$')]" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="what" select="substring-after(substring-after(local-name(), 'border-'), '-')"/>
    <xsl:variable name="value" select="normalize-space(.)"/>
    <xsl:variable name="fo-value" select="
        if ($what = 'style') then $value[. = ('none', 'hidden', 'dotted', 'dashed', 'solid', 'double', 'groove', 'ridge', 'inset', 'outset')]
        else if ($what = 'color') then f:color($value)
        else if ($value = ('thin', 'medium', 'thick')) then $value else f:len($value)"/>
    <xsl:if test="f:box-kind($kind) and $fo-value != ''">
      <xsl:attribute name="{local-name()}" select="$fo-value"/>
      <xsl:if test="$what = 'style' and $fo-value != 'none'">
        <xsl:call-template name="zero-margin">
          <xsl:with-param name="kind" select="$kind"/>
        </xsl:call-template>
      </xsl:if>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:background-color" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="(f:box-kind($kind) or $kind = 'group') and f:color(.) != ''">
      <xsl:attribute name="background-color" select="f:color(.)"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:background-image" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="f:box-kind($kind) and starts-with(normalize-space(.), 'url(')">
      <xsl:attribute name="background-image" select="normalize-space(.)"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:background-repeat" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="f:box-kind($kind) and normalize-space(.) = ('repeat', 'repeat-x', 'repeat-y', 'no-repeat')">
      <xsl:attribute name="background-repeat" select="normalize-space(.)"/>
    </xsl:if>
  </xsl:template>

  <!-- Page breaks and keeps, on block-level objects. -->
  <xsl:template match="@css:page-break-before | @css:page-break-after | @css:break-before | @css:break-after" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="normalize-space(.)"/>
    <xsl:variable name="before" select="ends-with(local-name(), 'before')"/>
    <xsl:if test="$kind = ('block', 'container', 'table-outer', 'row')">
      <xsl:choose>
        <xsl:when test="$value = ('always', 'page', 'left', 'right', 'recto', 'verso')">
          <xsl:attribute name="{if ($before) then 'break-before' else 'break-after'}"
              select="if ($value = ('left', 'verso')) then 'even-page' else if ($value = ('right', 'recto')) then 'odd-page' else 'page'"/>
        </xsl:when>
        <xsl:when test="$value = ('avoid', 'avoid-page')">
          <xsl:attribute name="{if ($before) then 'keep-with-previous.within-page' else 'keep-with-next.within-page'}" select="'always'"/>
        </xsl:when>
      </xsl:choose>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:page-break-inside | @css:break-inside" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="$kind = ('block', 'container', 'table-outer', 'row') and normalize-space(.) = ('avoid', 'avoid-page')">
      <xsl:attribute name="keep-together.within-page" select="'always'"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:orphans | @css:widows" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="f:text-kind($kind) and . castable as xs:integer and xs:integer(.) ge 1">
      <xsl:attribute name="{local-name()}" select="xs:integer(.)"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:vertical-align" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="normalize-space(.)"/>
    <xsl:choose>
      <xsl:when test="$kind = ('cell', 'box')">
        <xsl:if test="$value = ('top', 'middle', 'bottom')">
          <xsl:attribute name="display-align" select="if ($value = 'top') then 'before' else if ($value = 'bottom') then 'after' else 'center'"/>
        </xsl:if>
      </xsl:when>
      <xsl:when test="$kind = ('inline', 'graphic')">
        <xsl:choose>
          <xsl:when test="$value = ('sub', 'super')">
            <xsl:attribute name="baseline-shift" select="$value"/>
          </xsl:when>
          <xsl:when test="$value = 'middle'">
            <xsl:attribute name="alignment-baseline" select="'middle'"/>
          </xsl:when>
          <xsl:when test="ends-with($value, '%') or f:len($value) != ''">
            <xsl:attribute name="baseline-shift" select="if (ends-with($value, '%')) then $value else f:len($value)"/>
          </xsl:when>
        </xsl:choose>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="@css:border-collapse" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:if test="$kind = 'table' and normalize-space(.) = ('collapse', 'separate')">
      <xsl:attribute name="border-collapse" select="normalize-space(.)"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:border-spacing" mode="prop">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:variable name="value" select="f:len(tokenize(normalize-space(.), ' ')[1])"/>
    <xsl:if test="$kind = 'table' and $value != '' and not(../@css:border-collapse = 'collapse')">
      <xsl:attribute name="border-separation" select="$value"/>
    </xsl:if>
  </xsl:template>

  <!-- ==================================================================================== -->
  <!-- Values                                                                                -->
  <!-- ==================================================================================== -->

  <!-- A CSS length as an FO length ('' when it is none): px become points, rem, ex and ch are
       approximated. -->
  <xsl:function name="f:len" as="xs:string">
    <xsl:param name="value" as="xs:string?"/>
    <xsl:variable name="v" select="lower-case(normalize-space($value))"/>
    <xsl:variable name="number" select="replace($v, '^([+\-]?[0-9]*\.?[0-9]+)([a-z%]*)$', '$1')"/>
    <xsl:variable name="unit" select="replace($v, '^([+\-]?[0-9]*\.?[0-9]+)([a-z%]*)$', '$2')"/>
    <xsl:sequence select="
        if (not(matches($v, '^[+\-]?[0-9]*\.?[0-9]+[a-z%]*$'))) then ''
        else if ($unit = ('pt', 'pc', 'in', 'cm', 'mm', 'em', '%')) then concat(f:number(number($number)), $unit)
        else if ($unit = ('px', '')) then concat(f:number(number($number) * 0.75), 'pt')
        else if ($unit = 'rem') then concat(f:number(number($number) * 12), 'pt')
        else if ($unit = ('ex', 'ch')) then concat(f:number(number($number) * 0.5), 'em')
        else if ($unit = 'q') then concat(f:number(number($number) * 0.25), 'mm')
        else ''"/>
  </xsl:function>

  <xsl:function name="f:number" as="xs:string">
    <xsl:param name="n" as="xs:double"/>
    <xsl:sequence select="format-number($n, '0.###')"/>
  </xsl:function>

  <!-- A CSS length in points; percentages are taken of the reference. -->
  <xsl:function name="f:pt" as="xs:double?">
    <xsl:param name="value" as="xs:string?"/>
    <xsl:param name="reference" as="xs:double"/>
    <xsl:variable name="v" select="lower-case(normalize-space($value))"/>
    <xsl:if test="matches($v, '^[+\-]?[0-9]*\.?[0-9]+[a-z%]*$')">
      <xsl:variable name="n" select="number(replace($v, '[a-z%]+$', ''))"/>
      <xsl:variable name="unit" select="replace($v, '^[+\-]?[0-9]*\.?[0-9]+', '')"/>
      <xsl:sequence select="
          if ($unit = 'pt') then $n
          else if ($unit = ('px', '')) then $n * 0.75
          else if ($unit = 'pc') then $n * 12
          else if ($unit = 'in') then $n * 72
          else if ($unit = 'cm') then $n * 72 div 2.54
          else if ($unit = 'mm') then $n * 72 div 25.4
          else if ($unit = 'q') then $n * 18 div 25.4
          else if ($unit = ('em', 'rem')) then $n * 12
          else if ($unit = '%') then $n * $reference div 100
          else ()"/>
    </xsl:if>
  </xsl:function>

  <xsl:function name="f:pts" as="xs:string">
    <xsl:param name="n" as="xs:double"/>
    <xsl:sequence select="concat(f:number($n), 'pt')"/>
  </xsl:function>

  <xsl:function name="f:color" as="xs:string">
    <xsl:param name="value" as="xs:string?"/>
    <xsl:variable name="v" select="normalize-space($value)"/>
    <xsl:variable name="rgba" select="tokenize(replace($v, '^rgba\((.*)\)$', '$1'), '\s*,\s*')"/>
    <xsl:sequence select="
        if (matches($v, '^rgba\(')) then (if (count($rgba) = 4 and $rgba[4] castable as xs:double and number($rgba[4]) = 0) then 'transparent'
            else concat('rgb(', string-join(subsequence($rgba, 1, 3), ','), ')'))
        else if (lower-case($v) = ('currentcolor', 'inherit', 'initial', 'auto')) then ''
        else if (matches($v, '^(#[0-9a-fA-F]{3,8}|rgb\([^)]*\)|[a-zA-Z]+)$')) then $v
        else ''"/>
  </xsl:function>

  <xsl:function name="f:font-family" as="xs:string">
    <xsl:param name="value" as="xs:string?"/>
    <xsl:sequence select="string-join(
        for $name in tokenize($value, ',')
        return (for $n in normalize-space(replace($name, '[&quot;'']', ''))[. != '']
            return if (contains($n, ' ')) then concat('''', $n, '''') else $n), ',')"/>
  </xsl:function>

</xsl:stylesheet>
