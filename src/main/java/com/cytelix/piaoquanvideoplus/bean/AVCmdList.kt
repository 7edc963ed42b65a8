package com.cytelix.piaoquanvideoplus.bean

/**
 * An ffmpeg command's arguments; toString gives the command line, space-joined.
 */
class AVCmdList : ArrayList<String>() {
    /**
     * Returns this list so that calls can be chained.
     */
    fun append(arg: String): AVCmdList = apply { add(arg) }

    fun append(arg: Int): AVCmdList = append(arg.toString())

    fun append(arg: Float): AVCmdList = append(arg.toString())

    /**
     * Arguments that contain spaces are not quoted.
     */
    override fun toString(): String = joinToString(" ")
}
