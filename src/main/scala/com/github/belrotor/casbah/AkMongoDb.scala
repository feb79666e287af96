/*
 * Wraps a Casbah database handle so that getting or creating a collection, checking that one
 * exists and dropping the database each run inside tryBlock with a failure message and return an
 * Either whose left side is a JsValue. The instance create and exists methods delegate to
 * companion functions that take the database explicitly.
 */
package com.github.belrotor.casbah

import com.github.belrotor.play_json.JsonHelper._
import com.mongodb.casbah.Imports._
import play.api.libs.json.{JsString, JsValue}

class AkMongoDb(val db: MongoDB){

  def collection(name: String): Either[JsValue, AkMongoCollection] =
    tryBlock(AkMongoCollection(db(name)))("Can't get collection")

  def createCollection(collectionName: String) = AkMongoDb.createCollection(db, collectionName)
  def collectionExists(collectionName: String) = AkMongoDb.collectionExists(db, collectionName)

  def dropSelf(): Either[JsValue, JsValue] =
    tryBlock{
      db.dropDatabase()
      // This fixed message becomes the Right value because dropDatabase yields nothing to report.
      JsString("Success drop")
    }("Can't drop db")

}

object AkMongoDb {

  def apply(db: MongoDB) = new AkMongoDb(db)

  def collectionExists(db: MongoDB, collectionName: String): Either[JsValue, Boolean] =
    tryBlock(db.collectionExists(collectionName))("Can't check collection")

  def createCollection(db: MongoDB, collectionName: String) =
    tryBlock(db.createCollection(collectionName, MongoDBObject()))("Can't create collection")

}
