/*
 * Fixed catalogue of draft-related user actions, each tied to three constant strings: a page
 * source, an object type and a business type. Entries cover opening the draft list, viewing and
 * acting on a single draft item, and the start and success of material upload and download.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core

/**
 * The strings are fixed per entry; editing one changes what every use of that entry receives,
 * while renaming an entry leaves the strings unchanged.
 */
enum class PushItem(val pageSource: String, val objectType: String, val businessType: String) {
    CLICK_DRAFT_LISTS_ITEM(
        pageSource = "communityApp-projectList",
        objectType = "communityApp_editProject",
        businessType = "buttonClick"
    ),
    /**
     * Shares objectType and businessType with the next entry, so only pageSource tells the two
     * apart.
     */
    CLICK_IN_MY_DRAFT_CRREATE_POPUP(
        pageSource = "communityApp-videoCompose_guid",
        objectType = "communityApp_clickOpenProjectListButton",
        businessType = "buttonClick"
    ),
    CLICK_IN_MY_DRAFT_CRREATE_FRAGMENT(
        pageSource = "communityApp-mine",
        objectType = "communityApp_clickOpenProjectListButton",
        businessType = "buttonClick"
    ),
    SEE_DRAFT_ITEM(
        pageSource = "communityApp-projectList",
        objectType = "communityApp_viewProject",
        businessType = "buttonView"
    ),
    /**
     * From this entry onward, pageSource is empty, so these entries differ only by objectType and
     * businessType.
     */
    CLICK_DRAFT_ITEM_EDIT(
        pageSource = "",
        objectType = "communityApp_clickEditProject",
        businessType = "buttonClick"
    ),
    CLICK_DRAFT_ITEM_GOPUSH(
        pageSource = "",
        objectType = "communityApp_clickPublishProject",
        businessType = "buttonClick"
    ),
    CLICK_DRAFT_ITEM_RENAME(
        pageSource = "",
        objectType = "communityApp_clickRenameProject",
        businessType = "buttonClick"
    ),
    CLICK_DRAFT_ITEM_COPY(
        pageSource = "",
        objectType = "communityApp_clickCopyProject",
        businessType = "buttonClick"
    ),
    CLICK_DRAFT_ITEM_DEL(
        pageSource = "",
        objectType = "communityApp_clickDeleteProject",
        businessType = "buttonClick"
    ),
    /**
     * The upload and download entries use their own businessType values, unlike the click and view
     * entries, which share buttonClick or buttonView.
     */
    MATERIAL_DRAFT_UPLOAD_START(
        pageSource = "",
        objectType = "communityApp_uploadMaterial",
        businessType = "uploadMaterial"
    ),
    MATERIAL_DRAFT_UPLOAD_SUCCEED(
        pageSource = "",
        objectType = "communityApp_uploadMatrialSuccess",
        businessType = "uploadMaterialSuccess"
    ),
    MATERIAL_DRAFT_DOWNLOAD_START(
        pageSource = "",
        objectType = "communityApp_downloadMaterial",
        businessType = "downloadMaterial"
    ),
    MATERIAL_DRAFT_DOWNLOAD_SUCCEED(
        pageSource = "",
        objectType = "communityApp_downloadMaterialSuccess",
        businessType = "downloadMaterialSuccess"
    )
}
