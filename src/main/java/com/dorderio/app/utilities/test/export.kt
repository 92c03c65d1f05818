/*
 * Declares singleton TestKey subclasses for export controls, nested by kind: share, download and
 * convert buttons for each format, check boxes, page lists, option switches and text fields. No
 * object holds state or logic, and a test picks a key by its full path, such as
 * export.button.downloadAsPdf.
 */
package com.dorderio.app.utilities.test

object export {
    object button {
        object shareAsJpg : TestKey()

        object shareAsPdf : TestKey()

        object shareAsPng : TestKey()

        object shareAsDoc : TestKey()

        object shareAsWebM : TestKey()

        object shareAsMp4 : TestKey()

        object shareAsMov : TestKey()

        object shareAsGif : TestKey()

        object share : TestKey()

        object shrinkPdf : TestKey()

        object exportPages: TestKey()

        object teamUp : TestKey()

        object convertToJpg : TestKey()

        object convertToPdf : TestKey()

        object convertToPng : TestKey()

        object convertToDoc : TestKey()

        object downloadAsDoc : TestKey()

        object downloadAsWebM : TestKey()

        object downloadAsMp4 : TestKey()

        object downloadAsMov : TestKey()

        object downloadAsGif : TestKey()

        object download : TestKey()

        object downloadAsJpg : TestKey()

        object downloadAsPdf : TestKey()

        object downloadAsPng : TestKey()

        object convert : TestKey()

        object selectAll : TestKey()

        object copyLink : TestKey()

        object export: TestKey()

        object options: TestKey()

        object addToVideoProject: TestKey()

        object print: TestKey()

        object extract: TestKey()

        object splitPdf : TestKey()

        object addImageSegment: TestKey()

        object save : TestKey()

        object schedulePost : TestKey()
    }

    /**
     * This selectAll is a separate object from button.selectAll, so code must name checkBox or
     * button to get the intended key.
     */
    object checkBox {
        object selectAll : TestKey()
    }

    /**
     * The two page lists sit directly under export rather than in a group, so they are addressed
     * as export.largePageList and export.smallPageList.
     */
    object largePageList : TestKey()

    object smallPageList : TestKey()

    object switch {
        object transparentBackground : TestKey()

        object highQuality : TestKey()

        object cmyk : TestKey()

        /**
         * shrinkPdf also exists as button.shrinkPdf, and the two are distinct singletons, so the
         * switch key must be referenced through switch.
         */
        object shrinkPdf : TestKey()

        object applyRedactions : TestKey()

        object applyAnnotations : TestKey()

        object setPassword : TestKey()

        object removePassword : TestKey()

        object secure : TestKey()

        object submitForms : TestKey()
    }

    object textField {
        object password : TestKey()

        object projectName : TestKey()
    }
}
