/*
 * Implicit conversions into Casbah DBObjects, from a play-json JsObject or from a Scala Map.
 */
package com.github.belrotor.casbah

import com.mongodb.casbah.Imports._
import play.api.libs.json._

object Implicits {
  import com.mongodb.casbah.commons.{Implicits => CasbahImps}

  implicit def jsObject2DbObject(obj: JsObject): DBObject = {
    val res = MongoDBObject.newBuilder
    obj.fields.foreach{
      case (key, value) =>
        // Fields whose value converts to None, such as JsNull, are left out of the result.
        Helper.jsValue2Any(value).foreach(doc => res += (key -> doc))
    }
    res.result()
  }

  implicit def map2DbObject(map: Map[String, Any]): DBObject =
    CasbahImps.map2MongoDBObject(map)
}
