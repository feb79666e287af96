package com.github.belrotor.play_json

import play.api.libs.json._

import scala.util.control.NonFatal

object JsonHelper {

  /**
   * Runs the block; when it throws, the Left carries the message and the cause.
   */
  def tryBlock[T](block: => T, message: String): Either[JsValue, T] =
    try Right(block)
    catch {
      case NonFatal(e) => Left(JsString(s"$message: ${e.getMessage}"))
    }

  /**
   * The same, called as tryBlock(block)(message); the block runs when the message is given.
   */
  def tryBlock[T](block: => T): String => Either[JsValue, T] = message => tryBlock(block, message)

  /**
   * Left holds play-json's validation errors as JSON.
   */
  def validate[M](json: JsValue)(implicit reads: Reads[M]): Either[JsValue, M] =
    json.validate[M].asEither.left.map(JsError.toJson)

  /**
   * Fails when any element fails, with the errors of all of them.
   */
  def conv[M](list: List[JsValue])(implicit reads: Reads[M]): Either[JsValue, List[M]] =
    validate[List[M]](JsArray(list))

}
