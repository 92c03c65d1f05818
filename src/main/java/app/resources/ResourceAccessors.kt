package app.resources

import org.jetbrains.compose.resources.StringResource as v_2

// Lazily created resources, plus static accessors that forward to ResourceGetters.
internal object ResourceAccessors {
  /**
   * Each property runs its init_ function once, on first read, and caches the result for the life
   * of the object. With Kotlin's default lazy mode that first read is synchronized, so two threads
   * reading at once still get one shared instance. If an init_ function throws, nothing is cached
   * and the next read runs it again. Reading one property never initializes any other, so a
   * resource that is never read is never built.
   */
  val authIcon: v_2 by lazy { init_authIcon() }

  val logoFull: v_2 by lazy { init_logoFull() }

  /**
   * The property cancel and the accessor resourceCancel are separate things. cancel is built once,
   * by init_cancel, and kept. resourceCancel calls ResourceGetters.cancel() on every use. Editing
   * one of them leaves the other unchanged.
   */
  val cancel: v_2 by lazy { init_cancel() }

  /**
   * This and each property below it follow the same rule: it is built once, on first read, and the
   * resulting instance is shared by every later reader.
   */
  val instagram: v_2 by lazy { init_instagram() }

  val logoMiddle: v_2 by lazy { init_logoMiddle() }

  val pencilMagicalStarsFill: v_2 by lazy { init_pencilMagicalStarsFill() }

  val forms: v_2 by lazy { init_forms() }

  val paintBrushFillStarsFill: v_2 by lazy { init_paintBrushFillStarsFill() }

  val frame: v_2 by lazy { init_frame() }

  val squareOnSquareFill: v_2 by lazy { init_squareOnSquareFill() }

  val info: v_2 by lazy { init_info() }

  val gemini: v_2 by lazy { init_gemini() }

  val gearOutlined: v_2 by lazy { init_gearOutlined() }

  val redTwitter: v_2 by lazy { init_redTwitter() }

  val zuneRefresh: v_2 by lazy { init_zuneRefresh() }

  val rectangleDashed: v_2 by lazy { init_rectangleDashed() }

  val square: v_2 by lazy { init_square() }

  val youtube: v_2 by lazy { init_youtube() }

  val triangle: v_2 by lazy { init_triangle() }

  /**
   * This property is separate from resourceSplatterPaintResource further down. This one is built
   * by init_splatterPaint, and that one forwards to ResourceGetters.
   */
  val splatterPaint: v_2 by lazy { init_splatterPaint() }

  val portal2Turret: v_2 by lazy { init_portal2Turret() }

  val pencilSwashTool: v_2 by lazy { init_pencilSwashTool() }

  /**
   * This property is separate from resourceBuildGlitch. This one comes from init_glitch, and that
   * one comes from ResourceGetters.buildGlitch().
   */
  val glitch: v_2 by lazy { init_glitch() }

  val sketch: v_2 by lazy { init_sketch() }

  val webDel: v_2 by lazy { init_webDel() }

  val duolingoLogo: v_2 by lazy { init_duolingoLogo() }

  val selector: v_2 by lazy { init_selector() }

  val newLogo: v_2 by lazy { init_newLogo() }

  val check: v_2 by lazy { init_check() }

  val slashBg: v_2 by lazy { init_slashBg() }

  /**
   * This property is separate from resourceMinimalLineArt. This one comes from init_lineArt, and
   * that one comes from ResourceGetters.minimalLineArt().
   */
  val lineArt: v_2 by lazy { init_lineArt() }

  val settings: v_2 by lazy { init_settings() }

  val text: v_2 by lazy { init_text() }

  val pixelated: v_2 by lazy { init_pixelated() }

  val walkingStartingMotion: v_2 by lazy { init_walkingStartingMotion() }

  val fileLinesFill: v_2 by lazy { init_fileLinesFill() }

  val bootstrapBackground: v_2 by lazy { init_bootstrapBackground() }

  /**
   * This property is separate from resourceGradientResource. This one comes from init_gradient,
   * and that one comes from ResourceGetters.gradientResource().
   */
  val gradient: v_2 by lazy { init_gradient() }

  /**
   * This property is separate from resourceVintageStrings. This one comes from init_vintage, and
   * that one comes from ResourceGetters.vintageStrings().
   */
  val vintage: v_2 by lazy { init_vintage() }

  val star: v_2 by lazy { init_star() }

  val refresh: v_2 by lazy { init_refresh() }

  val cuteGiantCat: v_2 by lazy { init_cuteGiantCat() }

  val cross: v_2 by lazy { init_cross() }

  val linkedin: v_2 by lazy { init_linkedin() }

  val pixeling: v_2 by lazy { init_pixeling() }

  val graffiti: v_2 by lazy { init_graffiti() }

  val abstractArt: v_2 by lazy { init_abstractArt() }

  val abstractScaled: v_2 by lazy { init_abstractScaled() }

  val mascot: v_2 by lazy { init_mascot() }

  val github: v_2 by lazy { init_github() }

  val embed: v_2 by lazy { init_embed() }

  /**
   * This property is separate from resourceCreateLuxuryAndElegantResource. This one comes from
   * init_luxuryAndElegant, and that one comes from
   * ResourceGetters.createLuxuryAndElegantResource().
   */
  val luxuryAndElegant: v_2 by lazy { init_luxuryAndElegant() }

  val googleLogo: v_2 by lazy { init_googleLogo() }

  /**
   * This property is separate from resourceBuildNeonResources. This one comes from init_neon, and
   * that one comes from ResourceGetters.buildNeonResources().
   */
  val neon: v_2 by lazy { init_neon() }

  val magic: v_2 by lazy { init_magic() }

  /**
   * This property is separate from resourceDownloadString. This one comes from init_download, and
   * that one comes from ResourceGetters.downloadString().
   */
  val download: v_2 by lazy { init_download() }

  val pencil: v_2 by lazy { init_pencil() }

  val texture: v_2 by lazy { init_texture() }

  val share: v_2 by lazy { init_share() }

  /**
   * This property is separate from resourceBuildThreeDimensionalResource. This one comes from
   * init_threeDimensional, and that one comes from
   * ResourceGetters.buildThreeDimensionalResource().
   */
  val threeDimensional: v_2 by lazy { init_threeDimensional() }

  val undo: v_2 by lazy { init_undo() }

  /**
   * This property is separate from resourceBuildUploadResource. This one comes from init_upload,
   * and that one comes from ResourceGetters.buildUploadResource().
   */
  val upload: v_2 by lazy { init_upload() }

  val upscale: v_2 by lazy { init_upscale() }

  val xIcon: v_2 by lazy { init_xIcon() }

  val wandStarSparkleFill: v_2 by lazy { init_wandStarSparkleFill() }

  val background: v_2 by lazy { init_background() }

  val expandArrows: v_2 by lazy { init_expandArrows() }

  val arrowsCounterClockwise: v_2 by lazy { init_arrowsCounterClockwise() }

  val arrowsClockwise: v_2 by lazy { init_arrowsClockwise() }

  val brush: v_2 by lazy { init_brush() }

  val drawer: v_2 by lazy { init_drawer() }

  @JvmStatic
  fun resourceBuildInspireMeStrings(): v_2 =
      ResourceGetters.buildInspireMeStrings()

  @JvmStatic
  fun resourceAspectRatioResource(): v_2 =
      ResourceGetters.aspectRatioResource()

  @JvmStatic
  fun resourceCreateLogoColorResource(): v_2 =
      ResourceGetters.createLogoColorResource()

  @JvmStatic
  fun resourceEditDetailsResource(): v_2 = ResourceGetters.editDetailsResource()

  @JvmStatic
  fun resourceBuildBold(): v_2 = ResourceGetters.buildBold()

  @JvmStatic
  fun resourceCreateLuxuryAndElegantResource(): v_2 =
      ResourceGetters.createLuxuryAndElegantResource()

  @JvmStatic
  fun resourceEnterDescription(): v_2 = ResourceGetters.enterDescription()

  @JvmStatic
  fun resourceCancel(): v_2 = ResourceGetters.cancel()

  @JvmStatic
  fun resourceMinimalLineArt(): v_2 = ResourceGetters.minimalLineArt()

  @JvmStatic
  fun resourceCreateOkStrings(): v_2 = ResourceGetters.createOkStrings()

  @JvmStatic
  fun resourceGetCartoonStrings(): v_2 = ResourceGetters.getCartoonStrings()

  @JvmStatic
  fun resourceMinimalistStyle(): v_2 = ResourceGetters.minimalistStyle()

  @JvmStatic
  fun resourceGetTypographyResource(): v_2 = ResourceGetters.getTypographyResource()

  @JvmStatic
  fun resourceGetChooseAStyle(): v_2 = ResourceGetters.getChooseAStyle()

  @JvmStatic
  fun resourceModernStyle(): v_2 = ResourceGetters.modernStyle()

  /**
   * Several accessors come in pairs: a base name and the same name ending in 2, as here with
   * resourceMinimalLineArt. Both members of a pair forward to the same ResourceGetters function,
   * so they always return what that one function returns. Changing the target of one member of a
   * pair without the other makes them disagree, and callers that use either name would then see
   * different resources.
   */
  @JvmStatic
  fun resourceMinimalLineArt2(): v_2 = ResourceGetters.minimalLineArt()

  @JvmStatic
  fun resourceBuildCompanyNameResource(): v_2 =
      ResourceGetters.buildCompanyNameResource()

  @JvmStatic
  fun resourceBuildMonogramResources(): v_2 = ResourceGetters.buildMonogramResources()

  @JvmStatic
  fun resourceAddBrandIndustryResources(): v_2 =
      ResourceGetters.addBrandIndustryResources()

  @JvmStatic
  fun resourceGetCorporateResource(): v_2 = ResourceGetters.getCorporateResource()

  @JvmStatic
  fun resourceBuildNeonResources(): v_2 = ResourceGetters.buildNeonResources()

  @JvmStatic
  fun resourceBuildIndustryType(): v_2 = ResourceGetters.buildIndustryType()

  @JvmStatic
  fun resourceBuildCreatingResource(): v_2 = ResourceGetters.buildCreatingResource()

  /**
   * Same target as resourceCreateOkStrings: both call ResourceGetters.createOkStrings().
   */
  @JvmStatic
  fun resourceCreateOkStrings2(): v_2 = ResourceGetters.createOkStrings()

  /**
   * Same target as resourceGetCorporateResource: both call ResourceGetters.getCorporateResource().
   */
  @JvmStatic
  fun resourceGetCorporateResource2(): v_2 = ResourceGetters.getCorporateResource()

  @JvmStatic
  fun resourceDecorativeStrings(): v_2 = ResourceGetters.decorativeStrings()

  @JvmStatic
  fun resourceCreateOptionalInBracketsStrings(): v_2 =
      ResourceGetters.createOptionalInBracketsStrings()

  @JvmStatic
  fun resourceBuildInsertStrings(): v_2 = ResourceGetters.buildInsertStrings()

  @JvmStatic
  fun resourceDescribeHowYouImagine(): v_2 = ResourceGetters.describeHowYouImagine()

  @JvmStatic
  fun resourceCreatePhotorealistic(): v_2 = ResourceGetters.createPhotorealistic()

  @JvmStatic
  fun resourceCreatePopArt(): v_2 = ResourceGetters.createPopArt()

  @JvmStatic
  fun resourceDescribeYourLogoToGetBetterResults(): v_2 =
      ResourceGetters.describeYourLogoToGetBetterResults()

  /**
   * Same target as resourceCreatePopArt: both call ResourceGetters.createPopArt().
   */
  @JvmStatic
  fun resourceCreatePopArt2(): v_2 = ResourceGetters.createPopArt()

  @JvmStatic
  fun resourceIllustrationStrings(): v_2 = ResourceGetters.illustrationStrings()

  @JvmStatic
  fun resourceDownloadString(): v_2 = ResourceGetters.downloadString()

  @JvmStatic
  fun resourceRegenerateResources(): v_2 = ResourceGetters.regenerateResources()

  @JvmStatic
  fun resourceBuildUploadResource(): v_2 = ResourceGetters.buildUploadResource()

  @JvmStatic
  fun resourceDownloadWithoutWatermark(): v_2 =
      ResourceGetters.downloadWithoutWatermark()

  @JvmStatic
  fun resourceBuildRemoveBackgroundResource(): v_2 =
      ResourceGetters.buildRemoveBackgroundResource()

  /**
   * Same target as resourceBuildRemoveBackgroundResource: both call
   * ResourceGetters.buildRemoveBackgroundResource().
   */
  @JvmStatic
  fun resourceBuildRemoveBackgroundResource2(): v_2 =
      ResourceGetters.buildRemoveBackgroundResource()

  /**
   * Same target as resourceEditDetailsResource: both call ResourceGetters.editDetailsResource().
   */
  @JvmStatic
  fun resourceEditDetailsResource2(): v_2 = ResourceGetters.editDetailsResource()

  @JvmStatic
  fun resourceGetReportResult(): v_2 = ResourceGetters.getReportResult()

  @JvmStatic
  fun resourceEmblem(): v_2 = ResourceGetters.emblem()

  @JvmStatic
  fun resourceElegantResource(): v_2 = ResourceGetters.elegantResource()

  @JvmStatic
  fun resourceResultStrings(): v_2 = ResourceGetters.resultStrings()

  @JvmStatic
  fun resourceModernStyle2(): v_2 = ResourceGetters.modernStyle()

  @JvmStatic
  fun resourceEmblem2(): v_2 = ResourceGetters.emblem()

  @JvmStatic
  fun resourceBuildRetry(): v_2 = ResourceGetters.buildRetry()

  @JvmStatic
  fun resourceBuildCreatingResource2(): v_2 = ResourceGetters.buildCreatingResource()

  @JvmStatic
  fun resourceEnterDescription2(): v_2 = ResourceGetters.enterDescription()

  @JvmStatic
  fun resourceBuildShareStrings(): v_2 = ResourceGetters.buildShareStrings()

  @JvmStatic
  fun resourceCreatePhotorealistic2(): v_2 = ResourceGetters.createPhotorealistic()

  @JvmStatic
  fun resourceErrorStrings(): v_2 = ResourceGetters.errorStrings()

  @JvmStatic
  fun resourceSorryInappropriateRequest(): v_2 =
      ResourceGetters.sorryInappropriateRequest()

  @JvmStatic
  fun resourceResultStrings2(): v_2 = ResourceGetters.resultStrings()

  @JvmStatic
  fun resourceFuturisticStrings(): v_2 = ResourceGetters.futuristicStrings()

  @JvmStatic
  fun resourceSplatterPaintResource(): v_2 = ResourceGetters.splatterPaintResource()

  @JvmStatic
  fun resourceCreateGenerateResource(): v_2 = ResourceGetters.createGenerateResource()

  @JvmStatic
  fun resourceCreateGenerateResource2(): v_2 = ResourceGetters.createGenerateResource()

  @JvmStatic
  fun resourceBuildStreetArt(): v_2 = ResourceGetters.buildStreetArt()

  @JvmStatic
  fun resourceBuildStreetArt2(): v_2 = ResourceGetters.buildStreetArt()

  @JvmStatic
  fun resourceCreateGenerateLogoResource(): v_2 =
      ResourceGetters.createGenerateLogoResource()

  @JvmStatic
  fun resourceSurpriseMe(): v_2 = ResourceGetters.surpriseMe()

  @JvmStatic
  fun resourceWatercolor(): v_2 = ResourceGetters.watercolor()

  @JvmStatic
  fun resourceGenerationMayRequireMoreTime(): v_2 =
      ResourceGetters.generationMayRequireMoreTime()

  @JvmStatic
  fun resourceGetTechStrings(): v_2 = ResourceGetters.getTechStrings()

  @JvmStatic
  fun resourceCreateLuxuryAndElegantResource2(): v_2 =
      ResourceGetters.createLuxuryAndElegantResource()

  @JvmStatic
  fun resourceGeometricString(): v_2 = ResourceGetters.geometricString()

  @JvmStatic
  fun resourceGetServerConnectionIssue(): v_2 =
      ResourceGetters.getServerConnectionIssue()

  @JvmStatic
  fun resourceBuildAddYourPrimaryLogoColor(): v_2 =
      ResourceGetters.buildAddYourPrimaryLogoColor()

  @JvmStatic
  fun resourceBuildThreeDimensionalResource(): v_2 =
      ResourceGetters.buildThreeDimensionalResource()

  @JvmStatic
  fun resourceBuildShareStrings2(): v_2 = ResourceGetters.buildShareStrings()

  @JvmStatic
  fun resourceGetTypographyResource2(): v_2 = ResourceGetters.getTypographyResource()

  @JvmStatic
  fun resourceAspectRatioResource2(): v_2 = ResourceGetters.aspectRatioResource()

  @JvmStatic
  fun resourceBuildUploadResource2(): v_2 = ResourceGetters.buildUploadResource()

  @JvmStatic
  fun resourceGradientResource(): v_2 = ResourceGetters.gradientResource()

  @JvmStatic
  fun resourceCreateGenerateLogoResource2(): v_2 =
      ResourceGetters.createGenerateLogoResource()

  @JvmStatic
  fun resourceUseAiStrings(): v_2 = ResourceGetters.useAiStrings()

  @JvmStatic
  fun resourceBuildAnimeStrings(): v_2 = ResourceGetters.buildAnimeStrings()

  @JvmStatic
  fun resourceBuildBold2(): v_2 = ResourceGetters.buildBold()

  @JvmStatic
  fun resourceVintageStrings(): v_2 = ResourceGetters.vintageStrings()

  @JvmStatic
  fun resourceUseAiStrings2(): v_2 = ResourceGetters.useAiStrings()

  @JvmStatic
  fun resourceBuildAddBusinessLogoResource(): v_2 =
      ResourceGetters.buildAddBusinessLogoResource()

  @JvmStatic
  fun resourceWatercolor2(): v_2 = ResourceGetters.watercolor()

  @JvmStatic
  fun resourceErrorStrings2(): v_2 = ResourceGetters.errorStrings()

  @JvmStatic
  fun resourceSorryInappropriateRequest2(): v_2 =
      ResourceGetters.sorryInappropriateRequest()

  @JvmStatic
  fun resourceWeCouldNotProcessRequest(): v_2 =
      ResourceGetters.weCouldNotProcessRequest()

  @JvmStatic
  fun resourceMinimalistStyle2(): v_2 = ResourceGetters.minimalistStyle()

  @JvmStatic
  fun resourceWeCouldNotProcessRequest2(): v_2 =
      ResourceGetters.weCouldNotProcessRequest()

  @JvmStatic
  fun resourceWhatImageShouldICreateQ(): v_2 =
      ResourceGetters.whatImageShouldICreateQ()

  @JvmStatic
  fun resourceFuturisticStrings2(): v_2 = ResourceGetters.futuristicStrings()

  @JvmStatic
  fun resourceSplatterPaintResource2(): v_2 = ResourceGetters.splatterPaintResource()

  @JvmStatic
  fun resourceIllustratedStrings(): v_2 = ResourceGetters.illustratedStrings()

  @JvmStatic
  fun resourceGetChooseAStyle2(): v_2 = ResourceGetters.getChooseAStyle()

  @JvmStatic
  fun resourceBuildRetry2(): v_2 = ResourceGetters.buildRetry()

  @JvmStatic
  fun resourceCreateOptionalInBracketsStrings2(): v_2 =
      ResourceGetters.createOptionalInBracketsStrings()

  @JvmStatic
  fun resourceDescribeHowYouImagine2(): v_2 = ResourceGetters.describeHowYouImagine()

  @JvmStatic
  fun resourceGenerationMayRequireMoreTime2(): v_2 =
      ResourceGetters.generationMayRequireMoreTime()

  @JvmStatic
  fun resourceBuildThreeDimensionalResource2(): v_2 =
      ResourceGetters.buildThreeDimensionalResource()

  @JvmStatic
  fun resourceAddCompanyName(): v_2 = ResourceGetters.addCompanyName()

  @JvmStatic
  fun resourceBuildGiveUsInstructions(): v_2 = ResourceGetters.buildGiveUsInstructions()

  @JvmStatic
  fun resourceSurpriseMe2(): v_2 = ResourceGetters.surpriseMe()

  @JvmStatic
  fun resourceBuildMonogramResources2(): v_2 = ResourceGetters.buildMonogramResources()

  @JvmStatic
  fun resourceAddLogoStrings(): v_2 = ResourceGetters.addLogoStrings()

  @JvmStatic
  fun resourceGetServerConnectionIssue2(): v_2 =
      ResourceGetters.getServerConnectionIssue()

  @JvmStatic
  fun resourceRegenerateResources2(): v_2 = ResourceGetters.regenerateResources()

  @JvmStatic
  fun resourceGeometricString2(): v_2 = ResourceGetters.geometricString()

  @JvmStatic
  fun resourceGetTechStrings2(): v_2 = ResourceGetters.getTechStrings()

  @JvmStatic
  fun resourceBuildIncludeCompanyNameInLogo(): v_2 =
      ResourceGetters.buildIncludeCompanyNameInLogo()

  @JvmStatic
  fun resourceAnyStyleString(): v_2 = ResourceGetters.anyStyleString()

  @JvmStatic
  fun resourceGetCartoonStrings2(): v_2 = ResourceGetters.getCartoonStrings()

  @JvmStatic
  fun resourceDescribeYourLogoToGetBetterResults2(): v_2 =
      ResourceGetters.describeYourLogoToGetBetterResults()

  @JvmStatic
  fun resourceDecorativeStrings2(): v_2 = ResourceGetters.decorativeStrings()

  @JvmStatic
  fun resourceDownloadWithoutWatermark2(): v_2 =
      ResourceGetters.downloadWithoutWatermark()

  @JvmStatic
  fun resourceBuildGiveUsInstructions2(): v_2 = ResourceGetters.buildGiveUsInstructions()

  @JvmStatic
  fun resourceCreateLogoColorResource2(): v_2 = ResourceGetters.createLogoColorResource()

  @JvmStatic
  fun resourceVintageStrings2(): v_2 = ResourceGetters.vintageStrings()

  @JvmStatic
  fun resourceBuildGlitch(): v_2 = ResourceGetters.buildGlitch()

  @JvmStatic
  fun resourceBuildNeonResources2(): v_2 = ResourceGetters.buildNeonResources()

  @JvmStatic
  fun resourceHandwrittenResource(): v_2 = ResourceGetters.handwrittenResource()

  @JvmStatic
  fun resourceGradientResource2(): v_2 = ResourceGetters.gradientResource()

  @JvmStatic
  fun resourceGetReportResult2(): v_2 = ResourceGetters.getReportResult()

  @JvmStatic
  fun resourceAddBrandIndustryResources2(): v_2 =
      ResourceGetters.addBrandIndustryResources()

  @JvmStatic
  fun resourceHandwrittenResource2(): v_2 = ResourceGetters.handwrittenResource()

  @JvmStatic
  fun resourceBuildCompanyNameResource2(): v_2 =
      ResourceGetters.buildCompanyNameResource()

  @JvmStatic
  fun resourceBuildAddBusinessLogoResource2(): v_2 =
      ResourceGetters.buildAddBusinessLogoResource()

  @JvmStatic
  fun resourceIllustratedStrings2(): v_2 = ResourceGetters.illustratedStrings()

  @JvmStatic
  fun resourceDownloadString2(): v_2 = ResourceGetters.downloadString()

  @JvmStatic
  fun resourceAddCompanyName2(): v_2 = ResourceGetters.addCompanyName()

  @JvmStatic
  fun resourceIllustrationStrings2(): v_2 = ResourceGetters.illustrationStrings()

  @JvmStatic
  fun resourceCancel2(): v_2 = ResourceGetters.cancel()

  @JvmStatic
  fun resourceAddLogoStrings2(): v_2 = ResourceGetters.addLogoStrings()

  @JvmStatic
  fun resourceBuildIncludeCompanyNameInLogo2(): v_2 =
      ResourceGetters.buildIncludeCompanyNameInLogo()

  @JvmStatic
  fun resourceBuildGlitch2(): v_2 = ResourceGetters.buildGlitch()

  @JvmStatic
  fun resourceBuildAddYourPrimaryLogoColor2(): v_2 =
      ResourceGetters.buildAddYourPrimaryLogoColor()

  @JvmStatic
  fun resourceBuildIndustryType2(): v_2 = ResourceGetters.buildIndustryType()

  @JvmStatic
  fun resourceWhatImageShouldICreateQ2(): v_2 =
      ResourceGetters.whatImageShouldICreateQ()

  @JvmStatic
  fun resourceBuildAnimeStrings2(): v_2 = ResourceGetters.buildAnimeStrings()

  @JvmStatic
  fun resourceBuildInsertStrings2(): v_2 = ResourceGetters.buildInsertStrings()

  @JvmStatic
  fun resourceElegantResource2(): v_2 = ResourceGetters.elegantResource()

  @JvmStatic
  fun resourceAnyStyleString2(): v_2 = ResourceGetters.anyStyleString()

  /**
   * This is the last member of the resourceBuildInspireMeStrings pair. It returns whatever
   * ResourceGetters.buildInspireMeStrings() returns, the same as the first one does.
   */
  @JvmStatic
  fun resourceBuildInspireMeStrings2(): v_2 =
      ResourceGetters.buildInspireMeStrings()

  // The initializers that the Provider classes run for the cached properties above, in their order.
  @JvmStatic
  fun valueForProviderV(): Any = init_authIcon()

  @JvmStatic
  fun valueForProviderW(): Any = init_logoFull()

  @JvmStatic
  fun valueForProviderX(): Any = init_cancel()

  @JvmStatic
  fun valueForProviderY(): Any = init_instagram()

  @JvmStatic
  fun valueForProviderZ(): Any = init_logoMiddle()

  @JvmStatic
  fun valueForProviderA0(): Any = init_pencilMagicalStarsFill()

  @JvmStatic
  fun valueForProviderB0(): Any = init_forms()

  @JvmStatic
  fun valueForProviderC0(): Any = init_paintBrushFillStarsFill()

  @JvmStatic
  fun valueForProviderD0(): Any = init_frame()

  @JvmStatic
  fun valueForProviderE0(): Any = init_squareOnSquareFill()

  @JvmStatic
  fun valueForProviderF0(): Any = init_info()

  @JvmStatic
  fun valueForProviderG0(): Any = init_gemini()

  @JvmStatic
  fun valueForProviderH0(): Any = init_gearOutlined()

  @JvmStatic
  fun valueForProviderI0(): Any = init_redTwitter()

  @JvmStatic
  fun valueForProviderJ0(): Any = init_zuneRefresh()

  @JvmStatic
  fun valueForProviderK0(): Any = init_rectangleDashed()

  @JvmStatic
  fun valueForProviderL0(): Any = init_square()

  @JvmStatic
  fun valueForProviderM0(): Any = init_youtube()

  @JvmStatic
  fun valueForProviderN0(): Any = init_triangle()

  @JvmStatic
  fun valueForProviderO0(): Any = init_splatterPaint()

  @JvmStatic
  fun valueForProviderP0(): Any = init_portal2Turret()

  @JvmStatic
  fun valueForProviderQ0(): Any = init_pencilSwashTool()

  @JvmStatic
  fun valueForProviderR0(): Any = init_glitch()

  @JvmStatic
  fun valueForProviderS0(): Any = init_sketch()

  @JvmStatic
  fun valueForProviderT0(): Any = init_webDel()

  @JvmStatic
  fun valueForProviderU0(): Any = init_duolingoLogo()

  @JvmStatic
  fun valueForProviderV0(): Any = init_selector()

  @JvmStatic
  fun valueForProviderW0(): Any = init_newLogo()

  @JvmStatic
  fun valueForProviderX0(): Any = init_check()

  @JvmStatic
  fun valueForProviderY0(): Any = init_slashBg()

  @JvmStatic
  fun valueForProviderZ0(): Any = init_lineArt()

  @JvmStatic
  fun valueForProviderA1(): Any = init_settings()

  @JvmStatic
  fun valueForProviderB1(): Any = init_text()

  @JvmStatic
  fun valueForProviderC1(): Any = init_pixelated()

  @JvmStatic
  fun valueForProviderD1(): Any = init_walkingStartingMotion()

  @JvmStatic
  fun valueForProviderE1(): Any = init_fileLinesFill()

  @JvmStatic
  fun valueForProviderF1(): Any = init_bootstrapBackground()

  @JvmStatic
  fun valueForProviderG1(): Any = init_gradient()

  @JvmStatic
  fun valueForProviderH1(): Any = init_vintage()

  @JvmStatic
  fun valueForProviderI1(): Any = init_star()

  @JvmStatic
  fun valueForProviderJ1(): Any = init_refresh()

  @JvmStatic
  fun valueForProviderK1(): Any = init_cuteGiantCat()

  @JvmStatic
  fun valueForProviderL1(): Any = init_cross()

  @JvmStatic
  fun valueForProviderM1(): Any = init_linkedin()

  @JvmStatic
  fun valueForProviderN1(): Any = init_pixeling()

  @JvmStatic
  fun valueForProviderO1(): Any = init_graffiti()

  @JvmStatic
  fun valueForProviderP1(): Any = init_abstractArt()

  @JvmStatic
  fun valueForProviderQ1(): Any = init_abstractScaled()

  @JvmStatic
  fun valueForProviderR1(): Any = init_mascot()

  @JvmStatic
  fun valueForProviderS1(): Any = init_github()

  @JvmStatic
  fun valueForProviderT1(): Any = init_embed()

  @JvmStatic
  fun valueForProviderU1(): Any = init_luxuryAndElegant()

  @JvmStatic
  fun valueForProviderV1(): Any = init_googleLogo()

  @JvmStatic
  fun valueForProviderW1(): Any = init_neon()

  @JvmStatic
  fun valueForProviderX1(): Any = init_magic()

  @JvmStatic
  fun valueForProviderY1(): Any = init_download()

  @JvmStatic
  fun valueForProviderZ1(): Any = init_pencil()

  @JvmStatic
  fun valueForProviderA2(): Any = init_texture()

  @JvmStatic
  fun valueForProviderB2(): Any = init_share()

  @JvmStatic
  fun valueForProviderC2(): Any = init_threeDimensional()

  @JvmStatic
  fun valueForProviderD2(): Any = init_undo()

  @JvmStatic
  fun valueForProviderE2(): Any = init_upload()

  @JvmStatic
  fun valueForProviderF2(): Any = init_upscale()

  @JvmStatic
  fun valueForProviderG2(): Any = init_xIcon()

  @JvmStatic
  fun valueForProviderH2(): Any = init_wandStarSparkleFill()

  @JvmStatic
  fun valueForProviderI2(): Any = init_background()

  @JvmStatic
  fun valueForProviderJ2(): Any = init_expandArrows()

  @JvmStatic
  fun valueForProviderK2(): Any = init_arrowsCounterClockwise()

  @JvmStatic
  fun valueForProviderL2(): Any = init_arrowsClockwise()

  @JvmStatic
  fun valueForProviderM2(): Any = init_brush()

  @JvmStatic
  fun valueForProviderN2(): Any = init_drawer()
}
