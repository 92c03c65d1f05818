/*
 * Gives named access to one set of drawable resources in three forms: lazily cached properties
 * resB through resU, uncached loadRes functions, and valueForProvider functions typed as Any. Each
 * cached property runs its matching initRes function once, on first read. loadRes and
 * valueForProvider call a build function directly on every call and never touch the cache. resX,
 * initResX and loadResX share a letter, but provider letters are shifted, so valueForProviderA
 * returns initResB's result.
 */
package app.resources

import org.jetbrains.compose.resources.DrawableResource

object DrawableRegistry {

    // Each resource is created on first access and cached afterwards.
    val resB by lazy { initResB() }
    /**
     * by lazy defaults to synchronized mode, so concurrent first reads run initResC only once; if
     * the initializer throws, the next read tries it again.
     */
    val resC by lazy { initResC() }
    val resD by lazy { initResD() }
    val resE by lazy { initResE() }
    val resF by lazy { initResF() }
    val resG by lazy { initResG() }
    val resH by lazy { initResH() }
    val resI by lazy { initResI() }
    val resJ by lazy { initResJ() }
    val resK by lazy { initResK() }
    val resL by lazy { initResL() }
    val resM by lazy { initResM() }
    val resN by lazy { initResN() }
    val resO by lazy { initResO() }
    val resP by lazy { initResP() }
    val resQ by lazy { initResQ() }
    val resR by lazy { initResR() }
    val resS by lazy { initResS() }
    val resT by lazy { initResT() }
    /**
     * A property that is never read never calls its initializer, so its build function does not
     * run.
     */
    val resU by lazy { initResU() }

    // Initializers used by the cached properties above.
    @JvmStatic
    fun initResB(): DrawableResource = buildAiBackgroundGradient()

    /**
     * Declaration order has no effect here: each lazy property names its initializer directly, so
     * placing initResU after initResB changes nothing.
     */
    @JvmStatic
    fun initResU(): DrawableResource = buildWatermark()

    @JvmStatic
    fun initResC(): DrawableResource = buildAiBackgroundGradientDark()

    @JvmStatic
    fun initResD(): DrawableResource = buildIcAdd()

    @JvmStatic
    fun initResE(): DrawableResource = buildIcAi()

    @JvmStatic
    fun initResF(): DrawableResource = buildIcBlink()

    @JvmStatic
    fun initResG(): DrawableResource = buildIcClose()

    @JvmStatic
    fun initResH(): DrawableResource = buildIcColorWheel48dp()

    @JvmStatic
    fun initResI(): DrawableResource = buildIcCrownCircle()

    @JvmStatic
    fun initResJ(): DrawableResource = buildIcDiamondCircle()

    @JvmStatic
    fun initResK(): DrawableResource = buildIcFlagTriangular()

    @JvmStatic
    fun initResL(): DrawableResource = buildIcKeyboardArrowDown()

    @JvmStatic
    fun initResM(): DrawableResource = buildIcKeyboardArrowEnd()

    @JvmStatic
    fun initResN(): DrawableResource = buildIcKeyboardArrowStart()

    @JvmStatic
    fun initResO(): DrawableResource = buildIcMagicWand()

    @JvmStatic
    fun initResP(): DrawableResource = buildIcMoreVert()

    @JvmStatic
    fun initResQ(): DrawableResource = buildIcRegenerate()

    @JvmStatic
    fun initResR(): DrawableResource = buildIcRemoveBackground()

    @JvmStatic
    fun initResS(): DrawableResource = buildIcSparkSmall()

    @JvmStatic
    fun initResT(): DrawableResource = buildIcStylePlaceholder()

    // Uncached accessors that create the resource each time.
    @JvmStatic
    fun loadResS(): DrawableResource = buildIcSparkSmall()

    /**
     * loadResG calls buildIcClose on every call and never reads resG, so it bypasses the cache.
     */
    @JvmStatic
    fun loadResG(): DrawableResource = buildIcClose()

    @JvmStatic
    fun loadResM(): DrawableResource = buildIcKeyboardArrowEnd()

    @JvmStatic
    fun loadResO(): DrawableResource = buildIcMagicWand()

    @JvmStatic
    fun loadResR(): DrawableResource = buildIcRemoveBackground()

    @JvmStatic
    fun loadResQ(): DrawableResource = buildIcRegenerate()

    @JvmStatic
    fun loadResE(): DrawableResource = buildIcAi()

    @JvmStatic
    fun loadResJ(): DrawableResource = buildIcDiamondCircle()

    @JvmStatic
    fun loadResB(): DrawableResource = buildAiBackgroundGradient()

    @JvmStatic
    fun loadResT(): DrawableResource = buildIcStylePlaceholder()

    @JvmStatic
    fun loadResU(): DrawableResource = buildWatermark()

    @JvmStatic
    fun loadResI(): DrawableResource = buildIcCrownCircle()

    @JvmStatic
    fun loadResL(): DrawableResource = buildIcKeyboardArrowDown()

    @JvmStatic
    fun loadResD(): DrawableResource = buildIcAdd()

    @JvmStatic
    fun loadResP(): DrawableResource = buildIcMoreVert()

    @JvmStatic
    fun loadResC(): DrawableResource = buildAiBackgroundGradientDark()

    @JvmStatic
    fun loadResF(): DrawableResource = buildIcBlink()

    @JvmStatic
    fun loadResN(): DrawableResource = buildIcKeyboardArrowStart()

    @JvmStatic
    fun loadResK(): DrawableResource = buildIcFlagTriangular()

    /**
     * Matching letters share a builder: loadResH, initResH and resH all lead to
     * buildIcColorWheel48dp.
     */
    @JvmStatic
    fun loadResH(): DrawableResource = buildIcColorWheel48dp()

    // The initializers that ProviderA..ProviderT run for the cached properties above.
    @JvmStatic
    fun valueForProviderA(): Any = initResB()

    /**
     * Provider letters run one behind resource letters: valueForProviderB returns initResC's
     * result, which comes from the same builder as resC.
     */
    @JvmStatic
    fun valueForProviderB(): Any = initResC()

    @JvmStatic
    fun valueForProviderC(): Any = initResD()

    @JvmStatic
    fun valueForProviderD(): Any = initResE()

    @JvmStatic
    fun valueForProviderE(): Any = initResF()

    @JvmStatic
    fun valueForProviderF(): Any = initResG()

    /**
     * The return type is Any, so a caller needs a cast to use the value as a DrawableResource.
     */
    @JvmStatic
    fun valueForProviderG(): Any = initResH()

    @JvmStatic
    fun valueForProviderH(): Any = initResI()

    @JvmStatic
    fun valueForProviderI(): Any = initResJ()

    @JvmStatic
    fun valueForProviderJ(): Any = initResK()

    @JvmStatic
    fun valueForProviderK(): Any = initResL()

    @JvmStatic
    fun valueForProviderL(): Any = initResM()

    @JvmStatic
    fun valueForProviderM(): Any = initResN()

    /**
     * valueForProviderN calls initResO directly rather than reading resO, so it neither fills nor
     * reuses the lazy cache.
     */
    @JvmStatic
    fun valueForProviderN(): Any = initResO()

    @JvmStatic
    fun valueForProviderO(): Any = initResP()

    @JvmStatic
    fun valueForProviderP(): Any = initResQ()

    @JvmStatic
    fun valueForProviderQ(): Any = initResR()

    @JvmStatic
    fun valueForProviderR(): Any = initResS()

    @JvmStatic
    fun valueForProviderS(): Any = initResT()

    /**
     * The offset ends here: provider T maps to initResU and buildWatermark, so the twenty
     * providers A through T cover the twenty resources B through U.
     */
    @JvmStatic
    fun valueForProviderT(): Any = initResU()
}
