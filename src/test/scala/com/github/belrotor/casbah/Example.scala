/*
 * Creates a tools collection with a unique index on name, inserts three tools, and reads them back
 * both as raw documents and as a Tool model. The steps are chained over Either right projections,
 * so the first Left skips the remaining steps and is printed as the error. Dropping the database
 * and closing the client run after the chain whether it succeeded or not.
 */
package com.github.belrotor.casbah

import com.mongodb.casbah.Imports._
import play.api.libs.json._

/**
 * Runs the library's jobs against the MongoDB server at the URI given as argument.
 */
object Example {

  case class Tool(name: String, price: Long)

  implicit val toolReads: Reads[Tool] = Json.reads[Tool]

  def main(args: Array[String]): Unit = {
    // Falls back to a local server on the default port when no URI argument is given.
    val client = MongoClient(MongoClientURI(args.headOption.getOrElse("mongodb://127.0.0.1:27017")))
    val db = AkMongoDb(client("casbah_example"))
    val result = for {
      tools <- db.collection("tools").right
      _ <- tools.createCollection().right
      _ <- tools.createIndex("name_unique", List("name" -> 1), unique = true).right
      _ <- tools.insert(Json.obj("name" -> "hammer", "price" -> 12)).right
      _ <- tools.insert(Json.obj("name" -> "saw", "price" -> 25)).right
      _ <- tools.insert(Json.obj("name" -> "pliers", "price" -> 8)).right
      // Only hammer (12) and saw (25) pass price > 10; the descending sort yields saw, then
      // hammer.
      docs <- tools.findAllDocs(Json.obj("price" -> Json.obj("$gt" -> 10)), Some(2), Some(Json.obj("price" -> -1))).right
      saw <- tools.findOne[Tool](Json.obj("name" -> "saw")).right
    } yield {
      docs.foreach(doc => println(Json.stringify(doc)))
      println(saw)
    }
    result.left.foreach(error => println(s"Error: $error"))
    println(db.dropSelf())
    client.close()
  }

}
