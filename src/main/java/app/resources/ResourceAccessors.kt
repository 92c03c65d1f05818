/*
 * Holds StringResource values from the Compose Multiplatform resources library and offers them to
 * other code in three ways. Each named property caches the result of its init_ function through
 * Kotlin's default synchronized lazy delegate, so the initializer runs on the first read and later
 * reads return the stored object. The functions prefixed with resource are @JvmStatic
 * pass-throughs to ResourceGetters and keep no state, so every call reaches the getter. The
 * valueForProvider functions call the same init_ functions directly, skipping the lazy caches, and
 * return the result typed as Any. No call order is required, because nothing runs until a member
 * is touched.
 */
package app.resources

import org.jetbrains.compose.resources.StringResource

// Lazily created resources, plus static accessors that forward to ResourceGetters.
internal object ResourceAccessors {
  val authIcon: StringResource by lazy { init_authIcon() }

  /**
   * Each property has its own delegate and lock. Reading logoFull runs only init_logoFull(), and
   * every other initializer in the object stays unrun until its own property is read.
   */
  val logoFull: StringResource by lazy { init_logoFull() }

  /**
   * This is separate from resourceCancel() and resourceCancel2() below. It caches init_cancel(),
   * while those two ask ResourceGetters.cancel() on every call, so a change to one source does not
   * reach the other.
   */
  val cancel: StringResource by lazy { init_cancel() }

  /**
   * If two threads read instagram for the first time together, one blocks on the delegate's lock
   * while the other runs init_instagram(). Both then get the single stored value.
   */
  val instagram: StringResource by lazy { init_instagram() }

  val logoMiddle: StringResource by lazy { init_logoMiddle() }

  val pencilMagicalStarsFill: StringResource by lazy { init_pencilMagicalStarsFill() }

  val forms: StringResource by lazy { init_forms() }

  val paintBrushFillStarsFill: StringResource by lazy { init_paintBrushFillStarsFill() }

  val frame: StringResource by lazy { init_frame() }

  val squareOnSquareFill: StringResource by lazy { init_squareOnSquareFill() }

  /**
   * The stored value stays reachable as long as the ResourceAccessors singleton does, which on the
   * JVM means for as long as its class stays loaded.
   */
  val info: StringResource by lazy { init_info() }

  val gemini: StringResource by lazy { init_gemini() }

  val gearOutlined: StringResource by lazy { init_gearOutlined() }

  val redTwitter: StringResource by lazy { init_redTwitter() }

  val zuneRefresh: StringResource by lazy { init_zuneRefresh() }

  val rectangleDashed: StringResource by lazy { init_rectangleDashed() }

  val square: StringResource by lazy { init_square() }

  val youtube: StringResource by lazy { init_youtube() }

  val triangle: StringResource by lazy { init_triangle() }

  val splatterPaint: StringResource by lazy { init_splatterPaint() }

  val portal2Turret: StringResource by lazy { init_portal2Turret() }

  val pencilSwashTool: StringResource by lazy { init_pencilSwashTool() }

  val glitch: StringResource by lazy { init_glitch() }

  val sketch: StringResource by lazy { init_sketch() }

  val webDel: StringResource by lazy { init_webDel() }

  val duolingoLogo: StringResource by lazy { init_duolingoLogo() }

  val selector: StringResource by lazy { init_selector() }

  /**
   * init_newLogo() is also called by valueForProviderW0(), which does not go through this
   * delegate. That function can therefore run the initializer again after this property has cached
   * its value.
   */
  val newLogo: StringResource by lazy { init_newLogo() }

  val check: StringResource by lazy { init_check() }

  val slashBg: StringResource by lazy { init_slashBg() }

  val lineArt: StringResource by lazy { init_lineArt() }

  val settings: StringResource by lazy { init_settings() }

  val text: StringResource by lazy { init_text() }

  val pixelated: StringResource by lazy { init_pixelated() }

  val walkingStartingMotion: StringResource by lazy { init_walkingStartingMotion() }

  val fileLinesFill: StringResource by lazy { init_fileLinesFill() }

  val bootstrapBackground: StringResource by lazy { init_bootstrapBackground() }

  val gradient: StringResource by lazy { init_gradient() }

  val vintage: StringResource by lazy { init_vintage() }

  val star: StringResource by lazy { init_star() }

  val refresh: StringResource by lazy { init_refresh() }

  val cuteGiantCat: StringResource by lazy { init_cuteGiantCat() }

  val cross: StringResource by lazy { init_cross() }

  val linkedin: StringResource by lazy { init_linkedin() }

  val pixeling: StringResource by lazy { init_pixeling() }

  val graffiti: StringResource by lazy { init_graffiti() }

  val abstractArt: StringResource by lazy { init_abstractArt() }

  val abstractScaled: StringResource by lazy { init_abstractScaled() }

  /**
   * Its initializer is reached in two ways: here, where it runs once and is cached, and through
   * valueForProviderR1(), where it runs uncached on every call.
   */
  val mascot: StringResource by lazy { init_mascot() }

  val github: StringResource by lazy { init_github() }

  val embed: StringResource by lazy { init_embed() }

  val luxuryAndElegant: StringResource by lazy { init_luxuryAndElegant() }

  val googleLogo: StringResource by lazy { init_googleLogo() }

  val neon: StringResource by lazy { init_neon() }

  val magic: StringResource by lazy { init_magic() }

  val download: StringResource by lazy { init_download() }

  val pencil: StringResource by lazy { init_pencil() }

  val texture: StringResource by lazy { init_texture() }

  val share: StringResource by lazy { init_share() }

  val threeDimensional: StringResource by lazy { init_threeDimensional() }

  val undo: StringResource by lazy { init_undo() }

  val upload: StringResource by lazy { init_upload() }

  val upscale: StringResource by lazy { init_upscale() }

  val xIcon: StringResource by lazy { init_xIcon() }

  val wandStarSparkleFill: StringResource by lazy { init_wandStarSparkleFill() }

  /**
   * This is not the same as resourceBuildRemoveBackgroundResource(). This property caches
   * init_background(), and the two paths never consult each other.
   */
  val background: StringResource by lazy { init_background() }

  val expandArrows: StringResource by lazy { init_expandArrows() }

  val arrowsCounterClockwise: StringResource by lazy { init_arrowsCounterClockwise() }

  val arrowsClockwise: StringResource by lazy { init_arrowsClockwise() }

  val brush: StringResource by lazy { init_brush() }

  /**
   * This is the last cached property. Its initializer, init_drawer(), is the one that the final
   * function, valueForProviderN2(), calls.
   */
  val drawer: StringResource by lazy { init_drawer() }

  @JvmStatic
  fun resourceBuildInspireMeStrings(): StringResource =
      ResourceGetters.buildInspireMeStrings()

  /**
   * The static form lets Java call ResourceAccessors.resourceAspectRatioResource() without
   * referring to INSTANCE. Kotlin callers use the same syntax either way.
   */
  @JvmStatic
  fun resourceAspectRatioResource(): StringResource =
      ResourceGetters.aspectRatioResource()

  @JvmStatic
  fun resourceCreateLogoColorResource(): StringResource =
      ResourceGetters.createLogoColorResource()

  /**
   * This has the same target as resourceEditDetailsResource2(), so editing
   * ResourceGetters.editDetailsResource() changes the result of both names at once.
   */
  @JvmStatic
  fun resourceEditDetailsResource(): StringResource = ResourceGetters.editDetailsResource()

  @JvmStatic
  fun resourceBuildBold(): StringResource = ResourceGetters.buildBold()

  @JvmStatic
  fun resourceCreateLuxuryAndElegantResource(): StringResource =
      ResourceGetters.createLuxuryAndElegantResource()

  @JvmStatic
  fun resourceEnterDescription(): StringResource = ResourceGetters.enterDescription()

  /**
   * This is not backed by the cancel property. It forwards to ResourceGetters.cancel() each time
   * and never touches init_cancel(), which only the cancel property and valueForProviderX() call.
   */
  @JvmStatic
  fun resourceCancel(): StringResource = ResourceGetters.cancel()

  @JvmStatic
  fun resourceMinimalLineArt(): StringResource = ResourceGetters.minimalLineArt()

  /**
   * Its twin is resourceCreateOkStrings2(). A call site using either name reaches
   * ResourceGetters.createOkStrings() the same way, so removing one name breaks only the call
   * sites that use that name.
   */
  @JvmStatic
  fun resourceCreateOkStrings(): StringResource = ResourceGetters.createOkStrings()

  @JvmStatic
  fun resourceGetCartoonStrings(): StringResource = ResourceGetters.getCartoonStrings()

  @JvmStatic
  fun resourceMinimalistStyle(): StringResource = ResourceGetters.minimalistStyle()

  /**
   * Both this and resourceGetTypographyResource2() forward to getTypographyResource(). Changing
   * only one body would make the two names return different resources.
   */
  @JvmStatic
  fun resourceGetTypographyResource(): StringResource = ResourceGetters.getTypographyResource()

  @JvmStatic
  fun resourceGetChooseAStyle(): StringResource = ResourceGetters.getChooseAStyle()

  @JvmStatic
  fun resourceModernStyle(): StringResource = ResourceGetters.modernStyle()

  /**
   * This forwards to ResourceGetters.minimalLineArt(), the same getter as
   * resourceMinimalLineArt(). The suffix 2 changes only the name callers see, not the result.
   */
  @JvmStatic
  fun resourceMinimalLineArt2(): StringResource = ResourceGetters.minimalLineArt()

  @JvmStatic
  fun resourceBuildCompanyNameResource(): StringResource =
      ResourceGetters.buildCompanyNameResource()

  @JvmStatic
  fun resourceBuildMonogramResources(): StringResource = ResourceGetters.buildMonogramResources()

  @JvmStatic
  fun resourceAddBrandIndustryResources(): StringResource =
      ResourceGetters.addBrandIndustryResources()

  /**
   * Like every forwarder in this object, this call passes no argument. The getter therefore cannot
   * tell whether this name or resourceGetCorporateResource2() was used.
   */
  @JvmStatic
  fun resourceGetCorporateResource(): StringResource = ResourceGetters.getCorporateResource()

  @JvmStatic
  fun resourceBuildNeonResources(): StringResource = ResourceGetters.buildNeonResources()

  @JvmStatic
  fun resourceBuildIndustryType(): StringResource = ResourceGetters.buildIndustryType()

  @JvmStatic
  fun resourceBuildCreatingResource(): StringResource = ResourceGetters.buildCreatingResource()

  @JvmStatic
  fun resourceCreateOkStrings2(): StringResource = ResourceGetters.createOkStrings()

  @JvmStatic
  fun resourceGetCorporateResource2(): StringResource = ResourceGetters.getCorporateResource()

  @JvmStatic
  fun resourceDecorativeStrings(): StringResource = ResourceGetters.decorativeStrings()

  @JvmStatic
  fun resourceCreateOptionalInBracketsStrings(): StringResource =
      ResourceGetters.createOptionalInBracketsStrings()

  @JvmStatic
  fun resourceBuildInsertStrings(): StringResource = ResourceGetters.buildInsertStrings()

  @JvmStatic
  fun resourceDescribeHowYouImagine(): StringResource = ResourceGetters.describeHowYouImagine()

  /**
   * The getter's value is returned directly. If ResourceGetters.createPhotorealistic() throws, the
   * exception passes straight to the caller, since no try or fallback wraps the call.
   */
  @JvmStatic
  fun resourceCreatePhotorealistic(): StringResource = ResourceGetters.createPhotorealistic()

  @JvmStatic
  fun resourceCreatePopArt(): StringResource = ResourceGetters.createPopArt()

  @JvmStatic
  fun resourceDescribeYourLogoToGetBetterResults(): StringResource =
      ResourceGetters.describeYourLogoToGetBetterResults()

  @JvmStatic
  fun resourceCreatePopArt2(): StringResource = ResourceGetters.createPopArt()

  @JvmStatic
  fun resourceIllustrationStrings(): StringResource = ResourceGetters.illustrationStrings()

  @JvmStatic
  fun resourceDownloadString(): StringResource = ResourceGetters.downloadString()

  @JvmStatic
  fun resourceRegenerateResources(): StringResource = ResourceGetters.regenerateResources()

  @JvmStatic
  fun resourceBuildUploadResource(): StringResource = ResourceGetters.buildUploadResource()

  @JvmStatic
  fun resourceDownloadWithoutWatermark(): StringResource =
      ResourceGetters.downloadWithoutWatermark()

  /**
   * resourceBuildRemoveBackgroundResource() and resourceBuildRemoveBackgroundResource2() sit back
   * to back with the same body. They return the same result for any call made while
   * ResourceGetters is in the same state.
   */
  @JvmStatic
  fun resourceBuildRemoveBackgroundResource(): StringResource =
      ResourceGetters.buildRemoveBackgroundResource()

  @JvmStatic
  fun resourceBuildRemoveBackgroundResource2(): StringResource =
      ResourceGetters.buildRemoveBackgroundResource()

  @JvmStatic
  fun resourceEditDetailsResource2(): StringResource = ResourceGetters.editDetailsResource()

  @JvmStatic
  fun resourceGetReportResult(): StringResource = ResourceGetters.getReportResult()

  @JvmStatic
  fun resourceEmblem(): StringResource = ResourceGetters.emblem()

  @JvmStatic
  fun resourceElegantResource(): StringResource = ResourceGetters.elegantResource()

  @JvmStatic
  fun resourceResultStrings(): StringResource = ResourceGetters.resultStrings()

  @JvmStatic
  fun resourceModernStyle2(): StringResource = ResourceGetters.modernStyle()

  @JvmStatic
  fun resourceEmblem2(): StringResource = ResourceGetters.emblem()

  /**
   * Together with resourceBuildRetry2(), this is one of two entry points to
   * ResourceGetters.buildRetry(). Neither touches the cached properties above.
   */
  @JvmStatic
  fun resourceBuildRetry(): StringResource = ResourceGetters.buildRetry()

  @JvmStatic
  fun resourceBuildCreatingResource2(): StringResource = ResourceGetters.buildCreatingResource()

  @JvmStatic
  fun resourceEnterDescription2(): StringResource = ResourceGetters.enterDescription()

  @JvmStatic
  fun resourceBuildShareStrings(): StringResource = ResourceGetters.buildShareStrings()

  @JvmStatic
  fun resourceCreatePhotorealistic2(): StringResource = ResourceGetters.createPhotorealistic()

  /**
   * Calls reach ResourceGetters on the caller's thread with no lock taken here, so any threading
   * rules come from ResourceGetters itself.
   */
  @JvmStatic
  fun resourceErrorStrings(): StringResource = ResourceGetters.errorStrings()

  @JvmStatic
  fun resourceSorryInappropriateRequest(): StringResource =
      ResourceGetters.sorryInappropriateRequest()

  @JvmStatic
  fun resourceResultStrings2(): StringResource = ResourceGetters.resultStrings()

  @JvmStatic
  fun resourceFuturisticStrings(): StringResource = ResourceGetters.futuristicStrings()

  @JvmStatic
  fun resourceSplatterPaintResource(): StringResource = ResourceGetters.splatterPaintResource()

  @JvmStatic
  fun resourceCreateGenerateResource(): StringResource = ResourceGetters.createGenerateResource()

  @JvmStatic
  fun resourceCreateGenerateResource2(): StringResource = ResourceGetters.createGenerateResource()

  @JvmStatic
  fun resourceBuildStreetArt(): StringResource = ResourceGetters.buildStreetArt()

  @JvmStatic
  fun resourceBuildStreetArt2(): StringResource = ResourceGetters.buildStreetArt()

  /**
   * This is the twin of resourceCreateGenerateLogoResource2(). It differs from
   * resourceCreateGenerateResource(), which calls a different getter, createGenerateResource().
   */
  @JvmStatic
  fun resourceCreateGenerateLogoResource(): StringResource =
      ResourceGetters.createGenerateLogoResource()

  @JvmStatic
  fun resourceSurpriseMe(): StringResource = ResourceGetters.surpriseMe()

  @JvmStatic
  fun resourceWatercolor(): StringResource = ResourceGetters.watercolor()

  /**
   * The long name follows the getter verbatim. The forwarder only adds the resource prefix, as
   * every function in this group does.
   */
  @JvmStatic
  fun resourceGenerationMayRequireMoreTime(): StringResource =
      ResourceGetters.generationMayRequireMoreTime()

  @JvmStatic
  fun resourceGetTechStrings(): StringResource = ResourceGetters.getTechStrings()

  @JvmStatic
  fun resourceCreateLuxuryAndElegantResource2(): StringResource =
      ResourceGetters.createLuxuryAndElegantResource()

  @JvmStatic
  fun resourceGeometricString(): StringResource = ResourceGetters.geometricString()

  @JvmStatic
  fun resourceGetServerConnectionIssue(): StringResource =
      ResourceGetters.getServerConnectionIssue()

  @JvmStatic
  fun resourceBuildAddYourPrimaryLogoColor(): StringResource =
      ResourceGetters.buildAddYourPrimaryLogoColor()

  @JvmStatic
  fun resourceBuildThreeDimensionalResource(): StringResource =
      ResourceGetters.buildThreeDimensionalResource()

  @JvmStatic
  fun resourceBuildShareStrings2(): StringResource = ResourceGetters.buildShareStrings()

  @JvmStatic
  fun resourceGetTypographyResource2(): StringResource = ResourceGetters.getTypographyResource()

  @JvmStatic
  fun resourceAspectRatioResource2(): StringResource = ResourceGetters.aspectRatioResource()

  @JvmStatic
  fun resourceBuildUploadResource2(): StringResource = ResourceGetters.buildUploadResource()

  @JvmStatic
  fun resourceGradientResource(): StringResource = ResourceGetters.gradientResource()

  @JvmStatic
  fun resourceCreateGenerateLogoResource2(): StringResource =
      ResourceGetters.createGenerateLogoResource()

  /**
   * resourceUseAiStrings() and resourceUseAiStrings2() both delegate to
   * ResourceGetters.useAiStrings(). They are the only two names here that do.
   */
  @JvmStatic
  fun resourceUseAiStrings(): StringResource = ResourceGetters.useAiStrings()

  @JvmStatic
  fun resourceBuildAnimeStrings(): StringResource = ResourceGetters.buildAnimeStrings()

  @JvmStatic
  fun resourceBuildBold2(): StringResource = ResourceGetters.buildBold()

  @JvmStatic
  fun resourceVintageStrings(): StringResource = ResourceGetters.vintageStrings()

  @JvmStatic
  fun resourceUseAiStrings2(): StringResource = ResourceGetters.useAiStrings()

  @JvmStatic
  fun resourceBuildAddBusinessLogoResource(): StringResource =
      ResourceGetters.buildAddBusinessLogoResource()

  @JvmStatic
  fun resourceWatercolor2(): StringResource = ResourceGetters.watercolor()

  @JvmStatic
  fun resourceErrorStrings2(): StringResource = ResourceGetters.errorStrings()

  @JvmStatic
  fun resourceSorryInappropriateRequest2(): StringResource =
      ResourceGetters.sorryInappropriateRequest()

  @JvmStatic
  fun resourceWeCouldNotProcessRequest(): StringResource =
      ResourceGetters.weCouldNotProcessRequest()

  @JvmStatic
  fun resourceMinimalistStyle2(): StringResource = ResourceGetters.minimalistStyle()

  @JvmStatic
  fun resourceWeCouldNotProcessRequest2(): StringResource =
      ResourceGetters.weCouldNotProcessRequest()

  @JvmStatic
  fun resourceWhatImageShouldICreateQ(): StringResource =
      ResourceGetters.whatImageShouldICreateQ()

  @JvmStatic
  fun resourceFuturisticStrings2(): StringResource = ResourceGetters.futuristicStrings()

  @JvmStatic
  fun resourceSplatterPaintResource2(): StringResource = ResourceGetters.splatterPaintResource()

  @JvmStatic
  fun resourceIllustratedStrings(): StringResource = ResourceGetters.illustratedStrings()

  @JvmStatic
  fun resourceGetChooseAStyle2(): StringResource = ResourceGetters.getChooseAStyle()

  @JvmStatic
  fun resourceBuildRetry2(): StringResource = ResourceGetters.buildRetry()

  @JvmStatic
  fun resourceCreateOptionalInBracketsStrings2(): StringResource =
      ResourceGetters.createOptionalInBracketsStrings()

  @JvmStatic
  fun resourceDescribeHowYouImagine2(): StringResource = ResourceGetters.describeHowYouImagine()

  @JvmStatic
  fun resourceGenerationMayRequireMoreTime2(): StringResource =
      ResourceGetters.generationMayRequireMoreTime()

  @JvmStatic
  fun resourceBuildThreeDimensionalResource2(): StringResource =
      ResourceGetters.buildThreeDimensionalResource()

  /**
   * This calls ResourceGetters.addCompanyName(), not buildCompanyNameResource() or
   * buildIncludeCompanyNameInLogo(). Each of those three getters has its own pair of forwarders in
   * this object.
   */
  @JvmStatic
  fun resourceAddCompanyName(): StringResource = ResourceGetters.addCompanyName()

  @JvmStatic
  fun resourceBuildGiveUsInstructions(): StringResource = ResourceGetters.buildGiveUsInstructions()

  @JvmStatic
  fun resourceSurpriseMe2(): StringResource = ResourceGetters.surpriseMe()

  @JvmStatic
  fun resourceBuildMonogramResources2(): StringResource = ResourceGetters.buildMonogramResources()

  @JvmStatic
  fun resourceAddLogoStrings(): StringResource = ResourceGetters.addLogoStrings()

  @JvmStatic
  fun resourceGetServerConnectionIssue2(): StringResource =
      ResourceGetters.getServerConnectionIssue()

  @JvmStatic
  fun resourceRegenerateResources2(): StringResource = ResourceGetters.regenerateResources()

  @JvmStatic
  fun resourceGeometricString2(): StringResource = ResourceGetters.geometricString()

  @JvmStatic
  fun resourceGetTechStrings2(): StringResource = ResourceGetters.getTechStrings()

  @JvmStatic
  fun resourceBuildIncludeCompanyNameInLogo(): StringResource =
      ResourceGetters.buildIncludeCompanyNameInLogo()

  /**
   * Its twin is resourceAnyStyleString2(). Both take no arguments and do nothing beyond calling
   * the getter.
   */
  @JvmStatic
  fun resourceAnyStyleString(): StringResource = ResourceGetters.anyStyleString()

  @JvmStatic
  fun resourceGetCartoonStrings2(): StringResource = ResourceGetters.getCartoonStrings()

  @JvmStatic
  fun resourceDescribeYourLogoToGetBetterResults2(): StringResource =
      ResourceGetters.describeYourLogoToGetBetterResults()

  @JvmStatic
  fun resourceDecorativeStrings2(): StringResource = ResourceGetters.decorativeStrings()

  @JvmStatic
  fun resourceDownloadWithoutWatermark2(): StringResource =
      ResourceGetters.downloadWithoutWatermark()

  @JvmStatic
  fun resourceBuildGiveUsInstructions2(): StringResource = ResourceGetters.buildGiveUsInstructions()

  @JvmStatic
  fun resourceCreateLogoColorResource2(): StringResource = ResourceGetters.createLogoColorResource()

  @JvmStatic
  fun resourceVintageStrings2(): StringResource = ResourceGetters.vintageStrings()

  /**
   * This is unrelated to the glitch property. It asks ResourceGetters.buildGlitch(), while glitch
   * caches init_glitch().
   */
  @JvmStatic
  fun resourceBuildGlitch(): StringResource = ResourceGetters.buildGlitch()

  @JvmStatic
  fun resourceBuildNeonResources2(): StringResource = ResourceGetters.buildNeonResources()

  /**
   * This is paired with resourceHandwrittenResource2(), declared a few members later. Neither is
   * cached, so each call returns what ResourceGetters.handwrittenResource() gives.
   */
  @JvmStatic
  fun resourceHandwrittenResource(): StringResource = ResourceGetters.handwrittenResource()

  @JvmStatic
  fun resourceGradientResource2(): StringResource = ResourceGetters.gradientResource()

  @JvmStatic
  fun resourceGetReportResult2(): StringResource = ResourceGetters.getReportResult()

  @JvmStatic
  fun resourceAddBrandIndustryResources2(): StringResource =
      ResourceGetters.addBrandIndustryResources()

  @JvmStatic
  fun resourceHandwrittenResource2(): StringResource = ResourceGetters.handwrittenResource()

  @JvmStatic
  fun resourceBuildCompanyNameResource2(): StringResource =
      ResourceGetters.buildCompanyNameResource()

  @JvmStatic
  fun resourceBuildAddBusinessLogoResource2(): StringResource =
      ResourceGetters.buildAddBusinessLogoResource()

  @JvmStatic
  fun resourceIllustratedStrings2(): StringResource = ResourceGetters.illustratedStrings()

  @JvmStatic
  fun resourceDownloadString2(): StringResource = ResourceGetters.downloadString()

  @JvmStatic
  fun resourceAddCompanyName2(): StringResource = ResourceGetters.addCompanyName()

  @JvmStatic
  fun resourceIllustrationStrings2(): StringResource = ResourceGetters.illustrationStrings()

  @JvmStatic
  fun resourceCancel2(): StringResource = ResourceGetters.cancel()

  @JvmStatic
  fun resourceAddLogoStrings2(): StringResource = ResourceGetters.addLogoStrings()

  @JvmStatic
  fun resourceBuildIncludeCompanyNameInLogo2(): StringResource =
      ResourceGetters.buildIncludeCompanyNameInLogo()

  @JvmStatic
  fun resourceBuildGlitch2(): StringResource = ResourceGetters.buildGlitch()

  @JvmStatic
  fun resourceBuildAddYourPrimaryLogoColor2(): StringResource =
      ResourceGetters.buildAddYourPrimaryLogoColor()

  @JvmStatic
  fun resourceBuildIndustryType2(): StringResource = ResourceGetters.buildIndustryType()

  @JvmStatic
  fun resourceWhatImageShouldICreateQ2(): StringResource =
      ResourceGetters.whatImageShouldICreateQ()

  @JvmStatic
  fun resourceBuildAnimeStrings2(): StringResource = ResourceGetters.buildAnimeStrings()

  @JvmStatic
  fun resourceBuildInsertStrings2(): StringResource = ResourceGetters.buildInsertStrings()

  @JvmStatic
  fun resourceElegantResource2(): StringResource = ResourceGetters.elegantResource()

  @JvmStatic
  fun resourceAnyStyleString2(): StringResource = ResourceGetters.anyStyleString()

  /**
   * This is the last forwarder. With resourceBuildInspireMeStrings(), it is the second name that
   * reaches ResourceGetters.buildInspireMeStrings().
   */
  @JvmStatic
  fun resourceBuildInspireMeStrings2(): StringResource =
      ResourceGetters.buildInspireMeStrings()

  // The initializers that the Provider classes run for the cached properties above, in their order.
  @JvmStatic
  fun valueForProviderV(): Any = init_authIcon()

  /**
   * This runs init_logoFull() directly rather than reading logoFull. Each call executes the
   * initializer again, and the lazy delegate neither supplies nor stores the result.
   */
  @JvmStatic
  fun valueForProviderW(): Any = init_logoFull()

  /**
   * The Any return type hides StringResource, so a caller must cast the result. A cast to an
   * unrelated type fails with ClassCastException at that call site.
   */
  @JvmStatic
  fun valueForProviderX(): Any = init_cancel()

  /**
   * Unlike a first read of instagram, calling this takes no lock, so two threads can run
   * init_instagram() at the same moment.
   */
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

  /**
   * Each call stands alone: no field in this object records whether valueForProviderE0() has run
   * before.
   */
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

  /**
   * This runs init_splatterPaint(), the initializer of the splatterPaint property.
   * resourceSplatterPaintResource() is a separate path through
   * ResourceGetters.splatterPaintResource().
   */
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

  /**
   * This shares init_newLogo() with the newLogo property. If the initializer builds a fresh
   * object, this result and newLogo's cached value are distinct instances.
   */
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

  /**
   * What this returns, init_vintage(), is not what resourceVintageStrings() returns. That function
   * reads ResourceGetters.vintageStrings() instead.
   */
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

  /**
   * This returns init_download(), the same initializer the download property caches.
   * resourceDownloadString() goes to ResourceGetters.downloadString() instead.
   */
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

  /**
   * A failure in init_drawer() propagates to the caller. Whether this call succeeds or fails, the
   * drawer property's cache is left untouched.
   */
  @JvmStatic
  fun valueForProviderN2(): Any = init_drawer()
}
