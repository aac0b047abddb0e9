package com.galvitro.exiflibrary.correction

/** One top/bottom (zenith) correction sample of a clip: the tilt vector and its time stamp. */
class TopBottomCorrection(val x: Short, val y: Short, val z: Short, val reserve: Short, val timeStamp: Long)
