package com.cytelix.piaoquanvideoplus.videocreate.adapter

/**
 * The list of creation courses of other variants' creation sheet; the community sheet shows none.
 */
class CreateCourseListAdapter
