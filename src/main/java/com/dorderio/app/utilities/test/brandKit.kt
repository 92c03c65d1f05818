/*
 * Nested singleton objects under brandKit name test keys for brand-kit screens, grouped by list or
 * cell and then by control kind. Each leaf extends TestKey or DynamicTestKey. A container may be a
 * key itself while holding child keys, or be a plain object that only groups them.
 */
package com.dorderio.app.utilities.test

object brandKit {
    /**
     * fieldList is a TestKey and also the parent of its own text field and button keys, so the
     * list and its controls share one path.
     */
    object fieldList : TestKey() {
        object textField : DynamicTestKey()
        object button : DynamicTestKey() {
            object add : TestKey()
        }
    }
    /**
     * Inside brandKit, an unqualified button resolves to this nested object, not the top-level
     * button object.
     */
    object button : DynamicTestKey() {
        object createDesign : TestKey()
        object download : TestKey()
        object edit : TestKey()
        object editName : TestKey()
        object remove : TestKey()
        object removeBackground : TestKey()
        object replace : TestKey()
        object view : TestKey()
    }
    /**
     * cell and its button and textField groups extend nothing, so they are only namespaces and not
     * keys themselves.
     */
    object cell {
        object button {
            object accept : TestKey()
            object options : TestKey()
        }
        object textField {
            object name : TestKey()
        }
    }
    object colorList : TestKey() {
        object button : DynamicTestKey() {
            object add : TestKey()
            object addPalette : TestKey()
            object more : TestKey()
            /**
             * addToPalette is the only DynamicTestKey leaf under colorList.button; its siblings
             * extend TestKey.
             */
            object addToPalette : DynamicTestKey()
        }
    }
    object elementList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object fontList : TestKey() {
        object button {
            object add : TestKey()
        }
    }
    object imageList : TestKey() {
        object button : DynamicTestKey() {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object logoList : TestKey() {
        object button : DynamicTestKey() {
            object add : TestKey()
            object addFolder : TestKey()
            object more : TestKey()
        }
    }
    object textList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object videoList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
}
