/*
 * Holds a folder's id and name, read from JSON keys "id" and "name", with one shared stack whose
 * top gives the current folder.
 */
package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import java.util.Stack

data class ProjectFolder (
    @SerializedName("id") var folderId: Long,
    @SerializedName("name") var folderName: String?
    ){
    companion object {
        var folderStack: Stack<ProjectFolder> = Stack<ProjectFolder>()
        /**
         * Returns 0 when the stack is empty; otherwise it peeks, so the top folder stays on the
         * stack.
         */
        fun getCurrentFolderId(): Long = if (folderStack.empty()) 0 else folderStack.peek().folderId
    }
    override fun toString(): String {
        return "ProjectFolder(id=$folderId, name=$folderName)"
    }
}
