/*
 * Wraps a Casbah MongoCollection so that each operation returns an Either, with a JSON error value
 * on the Left and the result on the Right, either as raw JSON or as a model read through a Play
 * Reads. Queries and inserts take play-json JsObject values, which the imported implicits adapt
 * for Casbah. Found documents are turned back into JSON by parsing each DBObject's string form.
 * The single-document finders all build on findAllDocs, asking it for a limit of one and taking
 * the head before optionally validating into a model type.
 */
package com.github.belrotor.casbah

import com.github.belrotor.play_json.JsonHelper
import com.mongodb.casbah.MongoCollection
import com.mongodb.{DBCollection, BasicDBObject}
import play.api.libs.json._
import com.mongodb.casbah.Imports._

import JsonHelper._
import Implicits._

object AkMongoCollection {

  def apply(coll: MongoCollection) = new AkMongoCollection(coll)

}

class AkMongoCollection(val coll: MongoCollection) {

  def collectionName = coll.name

  /**
   * The key pairs are turned into a key document in the Iterable's order, which sets the field
   * order of a compound index.
   */
  def createIndex(indexName: String, keys: Iterable[(String, Int)], unique: Boolean = false, sparse: Boolean = false): Either[JsValue, JsValue] = {
    tryBlock({
      coll.createIndex(
        MongoDBObject(keys.toList),
        Map(
          "name" -> indexName,
          "sparse" -> sparse,
          "unique" -> unique
        ))
      JsString("index created")
    }, "Can't create index")
  }

  def collectionExists(): Either[JsValue, Boolean] = AkMongoDb.collectionExists(coll.db, coll.name)

  def drop(): Either[JsValue, JsValue] = tryBlock({coll.dropCollection(); JsString("dropped")}, "Can't drop collection")

  def createCollection(): Either[JsValue, DBCollection] = AkMongoDb.createCollection(coll.db, coll.name)

  def findAllDocs(find: JsObject, limit: Option[Int] = None, sort: Option[JsObject] = None):
  Either[JsValue, List[JsValue]] = {

    tryBlock({
      // The cursor is reassigned because limit and sort each return a cursor, and each is applied
      // only when its option is Some.
      var cursor = coll.find(find)

      limit foreach { l =>
        cursor = cursor.limit(l)
      }

      sort foreach { s =>
        cursor = cursor.sort(s)
      }

      // Any result that is not a BasicDBObject is dropped rather than failing the whole call.
      cursor.toList.flatMap {
        case o: BasicDBObject =>
          Some(Json.parse(o.toString))
        case _ => None
      }

    }, "Can't get objects")

  }

  def findOneDocOpt(find: JsObject, sort: Option[JsObject] = None): Either[JsValue, Option[JsValue]] =
    findAllDocs(find, limit = Some(1), sort).right.map(_.headOption)

  def findAll[M](find: JsObject, limit: Option[Int] = None, sort: Option[JsObject] = None)(implicit reads: Reads[M]): Either[JsValue, List[M]] =
    for {
      lst <- findAllDocs(find, limit, sort).right
      res <- conv(lst).right
    } yield res

  /**
   * Unlike findOneDocOpt, an empty result is a Left here, so it shares the error side with query
   * failures.
   */
  def findOneDoc(find: JsObject, sort: Option[JsObject] = None): Either[JsValue, JsValue] = findOneDocOpt(find, sort).right.flatMap {
    case Some(res) => Right(res)
    case _ => Left(JsString("not found"))
  }

  def findOne[M](find: JsObject, sort: Option[JsObject] = None)(implicit reads: Reads[M]): Either[JsValue, M] =
    for {
      doc <- findOneDoc(find, sort).right
      res <- JsonHelper.validate(doc).right
    } yield res

  def findOneOpt[M](find: JsObject, sort: Option[JsObject] = None)(implicit reads: Reads[M]): Either[JsValue, Option[M]] =
    findOneDocOpt(find, sort).right.flatMap {
      // A document that fails validation gives a Left, while no match gives Right(None).
      case Some(doc) => JsonHelper.validate(doc).right.map(Some(_))
      case None => Right(None)
    }

  def insert(doc: JsObject): Either[JsValue, JsBoolean] = tryBlock({
    val writeResult = coll.insert(doc)
    JsBoolean(writeResult.wasAcknowledged)
  }, "Can't insert object")

}
