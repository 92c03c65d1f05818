/*
 * Builds a tree of singleton objects in which the leaves extend TestKey, grouped under tabBar,
 * button, secondaryPicker and other containers, so a key is referenced by its full qualified path
 * such as editor.secondaryPicker.slider.opacity. The containers are plain objects with no
 * supertype, except toolMenu, which extends DynamicTestKey while also holding its own TestKey
 * children. None of the objects declares state or methods, so no call order is needed; each is a
 * single shared instance that the JVM initializes on first access.
 */
package com.dorderio.app.utilities.test

internal object editor {

    internal object tabBar {

        internal object images : TestKey()

        internal object videos : TestKey()

        internal object text : TestKey()

        internal object layers : TestKey()

        internal object pages : TestKey()

        internal object animations : TestKey()

        internal object elements : TestKey()
    }

    internal object webView : TestKey()

    /**
     * Unlike the other containers, toolMenu is itself a DynamicTestKey and can be used directly,
     * while scrollStart, scrollEnd and addNew remain separate TestKey objects reached as
     * editor.toolMenu.scrollStart and so on.
     */
    internal object toolMenu : DynamicTestKey() {

        internal object scrollStart : TestKey()

        internal object scrollEnd : TestKey()

        internal object addNew : TestKey()
    }

    internal object videoPartList : TestKey()

    internal object button {

        internal object addVideoPart : TestKey()

        internal object closePicker : TestKey()

        internal object undo : TestKey()

        internal object redo : TestKey()

        internal object options : TestKey()

        internal object expandCollapse : TestKey()

        internal object reportBadProcessing : TestKey()

        internal object reportCopyrightInfringement : TestKey()

        internal object reportGreatProcessing : TestKey()

        internal object restore : TestKey()

        internal object discard : TestKey()

        internal object export : TestKey()

        internal object exit : TestKey()

        internal object stopRecording : TestKey()

        internal object save : TestKey()

        internal object help : TestKey()

        internal object download : TestKey()
    }

    internal object helpList : TestKey()

    internal object videoShareOptionList : TestKey()

    internal object secondaryPicker {

        internal object dropDown {

            internal object stroke : TestKey()

            internal object relativeTo : TestKey()
        }

        /**
         * This button object is distinct from editor.button, because the same simple name under a
         * different parent gives a different class, so editor.secondaryPicker.button.apply and
         * editor.button.save never collide.
         */
        internal object button {

            internal object apply : TestKey()

            internal object left : TestKey()

            internal object horizontalMiddle : TestKey()

            internal object right : TestKey()

            internal object top : TestKey()

            internal object verticalMiddle : TestKey()

            internal object bottom : TestKey()
        }

        internal object slider {

            internal object strokeWidth : TestKey()

            internal object textSize : TestKey()

            internal object lineSpacing : TestKey()

            internal object paragraphSpacing : TestKey()

            internal object letterSpacing : TestKey()

            internal object wordSpacing : TestKey()

            internal object indent : TestKey()

            internal object alignmentMargin : TestKey()

            internal object opacity : TestKey()

            internal object timePeriod : TestKey()

            internal object volume : TestKey()

            internal object speed : TestKey()

            internal object startTime : TestKey()
        }

        /**
         * Several names here also appear under slider, such as opacity and volume; each is its own
         * object, so editor.secondaryPicker.textField.opacity and
         * editor.secondaryPicker.slider.opacity are different keys.
         */
        internal object textField {

            internal object strokeWidth : TestKey()

            internal object textSize : TestKey()

            internal object lineSpacing : TestKey()

            internal object paragraphSpacing : TestKey()

            internal object letterSpacing : TestKey()

            internal object wordSpacing : TestKey()

            internal object textMargin : TestKey()

            internal object alignmentMargin : TestKey()

            internal object opacity : TestKey()

            internal object startTime : TestKey()

            internal object endTime : TestKey()

            internal object volume : TestKey()

            internal object speed : TestKey()
        }
    }
}
