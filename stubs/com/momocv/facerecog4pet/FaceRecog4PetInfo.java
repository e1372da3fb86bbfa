// Stand-in for the outside pet-face recognizer's result: ret_state_ 0 when a face was found,
// -1 otherwise.
package com.momocv.facerecog4pet;

public class FaceRecog4PetInfo {

    public int ret_state_ = -1;
}
