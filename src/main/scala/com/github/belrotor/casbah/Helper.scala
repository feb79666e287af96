package com.github.belrotor.casbah

import com.mongodb.casbah.Imports._
import play.api.libs.json._

object Helper {

  import Implicits.jsObject2DbObject

  /**
   * Converts a JsValue to a value that can be stored in a DBObject
   * @param value Any JsValue
   * @return DBObject for objects, plain value otherwise; None for null and unrepresentable numbers
   */
  def jsValue2Any(value: JsValue): Option[Any] = value match {
    case obj: JsObject => Some(obj: DBObject)
    case JsBoolean(obj) => Some(obj)
    case JsNumber(obj) =>
      // Every integer that fits a Long is stored as a Long, so 5 becomes 5L and never an Int.
      if(obj.isValidLong | obj.isValidInt | obj.isValidShort)
        Some(obj.longValue())
      else if(obj.isDecimalDouble | obj.isExactDouble)
        Some(obj.doubleValue())
      else
        // A number that no Long or Double stands for yields None, so its key is left out.
        None
    case JsString(obj) => Some(obj)
    // An array keeps its nulls, so that nested arrays read back as given.
    case JsArray(obj) => Some(MongoDBList(obj.map(jsValue2Any(_).orNull): _*))
    // A null does not store a null value; the key is dropped.
    case JsNull => None
  }

}
