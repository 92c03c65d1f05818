/*
 * Declares a tree of Kotlin singleton keys, each reached by its qualified path such as
 * projects.button.add and grouped by widget kind. Leaves declare no state or members here, so
 * whatever they do comes from TestKey, DynamicTestKey or NestedTestKey.
 */
package com.dorderio.app.utilities.test

object projects {
    object textField {
        object projectName : TestKey()
        object width : TestKey()
        object height : TestKey()
        object quality : TestKey()
    }

    object cell {
        /**
         * The cell group repeats the textField/button split one level deeper, so
         * projects.cell.textField.name and projects.textField.projectName are distinct objects.
         */
        object textField {
            object name : TestKey()
        }
        object button {
            object options : TestKey()
            object accept : TestKey()
            object play : TestKey()
            object pages : TestKey()
        }
    }

    object slider {
        object quality : TestKey()
    }

    object dropDown {
        object extension : TestKey()
    }

    /**
     * Unlike the other groups, button is itself a DynamicTestKey as well as a container; its
     * nested objects don't inherit from it and extend plain TestKey.
     */
    object button : DynamicTestKey() {
        object add : TestKey()
        object addFolder : TestKey()
        object addImage : TestKey()
        object addBackground : TestKey()
        object settings : TestKey()
        object share : TestKey()
        object uploadToYouTube : TestKey()
        object uploadToWorkspaceAssets : TestKey()
        object uploadToMyAssets : TestKey()
        object schedule : TestKey()
        object save : TestKey()
        object export : TestKey()
        object edit : TestKey()
        object view : TestKey()
        object mergeSelectedPdfs : TestKey()
        object convert : TestKey()
        object resize : TestKey()
        object changeTemplate : TestKey()
        object duplicate : TestKey()
        object delete : TestKey()
        object download : TestKey()
        object orderPrint : TestKey()
        object print : TestKey()
        object reportPdf : TestKey()
        object splitPdf : TestKey()
        object mergePdfs : TestKey()
        object importPdf : TestKey()
        object invalidateSession : TestKey()
        object makePrivate : TestKey()
        object teamUp : TestKey()
        object parentFolder : TestKey()
        object help : TestKey()
        object versions : TestKey()
        object browse : TestKey()
        object start : TestKey()
    }

    /**
     * Both list keys extend NestedTestKey, not TestKey, and sit directly on projects.
     */
    object projectList : NestedTestKey()
    object folderList : NestedTestKey()
}
