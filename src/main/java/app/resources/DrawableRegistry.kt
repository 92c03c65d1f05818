package app.resources

import org.jetbrains.compose.resources.DrawableResource as b_2

/**
 * The `by lazy` properties use Kotlin's default synchronized mode, so concurrent first reads run
 * each initializer at most once.
 */
object DrawableRegistry {

    // Each resource is created on first access and cached afterwards.
    val resB by lazy { initResB() }
    /**
     * If an initializer throws, nothing is cached, and the next read of that property runs it
     * again.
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
    val resU by lazy { initResU() }

    // Initializers used by the cached properties above.
    @JvmStatic
    fun initResB(): b_2 = buildAiBackgroundGradient()

    @JvmStatic
    fun initResU(): b_2 = buildWatermark()

    @JvmStatic
    fun initResC(): b_2 = buildAiBackgroundGradientDark()

    @JvmStatic
    fun initResD(): b_2 = buildIcAdd()

    @JvmStatic
    fun initResE(): b_2 = buildIcAi()

    @JvmStatic
    fun initResF(): b_2 = buildIcBlink()

    @JvmStatic
    fun initResG(): b_2 = buildIcClose()

    @JvmStatic
    fun initResH(): b_2 = buildIcColorWheel48dp()

    @JvmStatic
    fun initResI(): b_2 = buildIcCrownCircle()

    @JvmStatic
    fun initResJ(): b_2 = buildIcDiamondCircle()

    @JvmStatic
    fun initResK(): b_2 = buildIcFlagTriangular()

    @JvmStatic
    fun initResL(): b_2 = buildIcKeyboardArrowDown()

    @JvmStatic
    fun initResM(): b_2 = buildIcKeyboardArrowEnd()

    @JvmStatic
    fun initResN(): b_2 = buildIcKeyboardArrowStart()

    @JvmStatic
    fun initResO(): b_2 = buildIcMagicWand()

    @JvmStatic
    fun initResP(): b_2 = buildIcMoreVert()

    @JvmStatic
    fun initResQ(): b_2 = buildIcRegenerate()

    @JvmStatic
    fun initResR(): b_2 = buildIcRemoveBackground()

    @JvmStatic
    fun initResS(): b_2 = buildIcSparkSmall()

    @JvmStatic
    fun initResT(): b_2 = buildIcStylePlaceholder()

    // Uncached accessors that create the resource each time.
    @JvmStatic
    fun loadResS(): b_2 = buildIcSparkSmall()

    /**
     * These call createRes directly on every invocation. They never read or fill the lazy cache,
     * so calling one does not initialize the matching property.
     */
    @JvmStatic
    fun loadResG(): b_2 = buildIcClose()

    @JvmStatic
    fun loadResM(): b_2 = buildIcKeyboardArrowEnd()

    @JvmStatic
    fun loadResO(): b_2 = buildIcMagicWand()

    @JvmStatic
    fun loadResR(): b_2 = buildIcRemoveBackground()

    @JvmStatic
    fun loadResQ(): b_2 = buildIcRegenerate()

    @JvmStatic
    fun loadResE(): b_2 = buildIcAi()

    @JvmStatic
    fun loadResJ(): b_2 = buildIcDiamondCircle()

    @JvmStatic
    fun loadResB(): b_2 = buildAiBackgroundGradient()

    @JvmStatic
    fun loadResT(): b_2 = buildIcStylePlaceholder()

    @JvmStatic
    fun loadResU(): b_2 = buildWatermark()

    @JvmStatic
    fun loadResI(): b_2 = buildIcCrownCircle()

    @JvmStatic
    fun loadResL(): b_2 = buildIcKeyboardArrowDown()

    @JvmStatic
    fun loadResD(): b_2 = buildIcAdd()

    @JvmStatic
    fun loadResP(): b_2 = buildIcMoreVert()

    @JvmStatic
    fun loadResC(): b_2 = buildAiBackgroundGradientDark()

    @JvmStatic
    fun loadResF(): b_2 = buildIcBlink()

    @JvmStatic
    fun loadResN(): b_2 = buildIcKeyboardArrowStart()

    @JvmStatic
    fun loadResK(): b_2 = buildIcFlagTriangular()

    @JvmStatic
    fun loadResH(): b_2 = buildIcColorWheel48dp()

    // The initializers that ProviderA..ProviderT run for the cached properties above.
    @JvmStatic
    fun valueForProviderA(): Any = initResB()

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

    @JvmStatic
    fun valueForProviderT(): Any = initResU()
}
