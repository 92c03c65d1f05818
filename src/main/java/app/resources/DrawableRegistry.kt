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
    fun initResB(): b_2 = DrawableDefinitions.createResB()

    @JvmStatic
    fun initResU(): b_2 = DrawableDefinitions.createResU()

    @JvmStatic
    fun initResC(): b_2 = DrawableDefinitions.createResC()

    @JvmStatic
    fun initResD(): b_2 = DrawableDefinitions.createResD()

    @JvmStatic
    fun initResE(): b_2 = DrawableDefinitions.createResE()

    @JvmStatic
    fun initResF(): b_2 = DrawableDefinitions.createResF()

    @JvmStatic
    fun initResG(): b_2 = DrawableDefinitions.createResG()

    @JvmStatic
    fun initResH(): b_2 = DrawableDefinitions.createResH()

    @JvmStatic
    fun initResI(): b_2 = DrawableDefinitions.createResI()

    @JvmStatic
    fun initResJ(): b_2 = DrawableDefinitions.createResJ()

    @JvmStatic
    fun initResK(): b_2 = DrawableDefinitions.createResK()

    @JvmStatic
    fun initResL(): b_2 = DrawableDefinitions.createResL()

    @JvmStatic
    fun initResM(): b_2 = DrawableDefinitions.createResM()

    @JvmStatic
    fun initResN(): b_2 = DrawableDefinitions.createResN()

    @JvmStatic
    fun initResO(): b_2 = DrawableDefinitions.createResO()

    @JvmStatic
    fun initResP(): b_2 = DrawableDefinitions.createResP()

    @JvmStatic
    fun initResQ(): b_2 = DrawableDefinitions.createResQ()

    @JvmStatic
    fun initResR(): b_2 = DrawableDefinitions.createResR()

    @JvmStatic
    fun initResS(): b_2 = DrawableDefinitions.createResS()

    @JvmStatic
    fun initResT(): b_2 = DrawableDefinitions.createResT()

    // Uncached accessors that create the resource each time.
    @JvmStatic
    fun loadResS(): b_2 = DrawableDefinitions.createResS()

    /**
     * These call createRes directly on every invocation. They never read or fill the lazy cache,
     * so calling one does not initialize the matching property.
     */
    @JvmStatic
    fun loadResG(): b_2 = DrawableDefinitions.createResG()

    @JvmStatic
    fun loadResM(): b_2 = DrawableDefinitions.createResM()

    @JvmStatic
    fun loadResO(): b_2 = DrawableDefinitions.createResO()

    @JvmStatic
    fun loadResR(): b_2 = DrawableDefinitions.createResR()

    @JvmStatic
    fun loadResQ(): b_2 = DrawableDefinitions.createResQ()

    @JvmStatic
    fun loadResE(): b_2 = DrawableDefinitions.createResE()

    @JvmStatic
    fun loadResJ(): b_2 = DrawableDefinitions.createResJ()

    @JvmStatic
    fun loadResB(): b_2 = DrawableDefinitions.createResB()

    @JvmStatic
    fun loadResT(): b_2 = DrawableDefinitions.createResT()

    @JvmStatic
    fun loadResU(): b_2 = DrawableDefinitions.createResU()

    @JvmStatic
    fun loadResI(): b_2 = DrawableDefinitions.createResI()

    @JvmStatic
    fun loadResL(): b_2 = DrawableDefinitions.createResL()

    @JvmStatic
    fun loadResD(): b_2 = DrawableDefinitions.createResD()

    @JvmStatic
    fun loadResP(): b_2 = DrawableDefinitions.createResP()

    @JvmStatic
    fun loadResC(): b_2 = DrawableDefinitions.createResC()

    @JvmStatic
    fun loadResF(): b_2 = DrawableDefinitions.createResF()

    @JvmStatic
    fun loadResN(): b_2 = DrawableDefinitions.createResN()

    @JvmStatic
    fun loadResK(): b_2 = DrawableDefinitions.createResK()

    @JvmStatic
    fun loadResH(): b_2 = DrawableDefinitions.createResH()

}
