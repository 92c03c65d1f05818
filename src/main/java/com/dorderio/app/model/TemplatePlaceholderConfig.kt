package com.dorderio.app.model

/**
 * Configuration for a single template placeholder.
 */
data class TemplatePlaceholderConfig(
  /** Identifier for this placeholder */
  val id: String,
  
  /** Type of placeholder */
  val assetType: TemplateAssetType,
  
  /** Label for the placeholder */
  val label: String?,
  
  /** Display order */
  val order: Int,
  
  /** Maximum character length for text placeholders */
  val maxLength: Int? = null,
  
  /** Whether to keep the placeholder when no value is provided */
  val keepIfEmpty: Boolean = false,
  
  /** Optional tooltip text */
  val tooltip: String? = null,
  
  /** Optional group ID to group related placeholders */
  val groupId: String? = null,
  
  /** Optional MLS data key */
  val mlsKey: String? = null,
  
  /** Optional user details key */
  val userDetailsKey: String? = null,
  
  /** BrandKit folders to use for media selection */
  val folders: List<BrandKitAsset>? = null,
  
  /** Whether to show only brand assets. Default: true if folders are specified and not empty */
  val brandAssetsOnly: Boolean = folders?.isNotEmpty() == true
)
