/*
 * Tests the MongoDB wrapper against an in-memory server that is started fresh before each test and
 * shut down after it, so no test sees another's data. Each test gets a database handle on "test",
 * and most seed the items collection through items(). The assertions pin the Either results the
 * wrapper is expected to return: Right with a value on success, and Left with a JSON message or
 * validation errors on failure.
 */
package com.github.belrotor.casbah

import com.mongodb.casbah.Imports._
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json._

case class Item(name: String, n: Long)

class AkMongoTest {

  implicit val itemReads: Reads[Item] = Json.reads[Item]

  var server: MongoServer = _
  var client: MongoClient = _
  var db: AkMongoDb = _

  /**
   * bind() picks the listening address, and the client connects to the host and port it returns.
   */
  @Before def start(): Unit = {
    server = new MongoServer(new MemoryBackend())
    val address = server.bind()
    client = MongoClient(address.getHostString, address.getPort)
    db = AkMongoDb(client("test"))
  }

  /**
   * The client is closed before the server goes down.
   */
  @After def stop(): Unit = {
    client.close()
    server.shutdownNow()
  }

  /**
   * Inserts four documents with n from 1 to 4, in the name order b, a, c, d, so that insertion
   * order differs from sorted order; each insert must return Right(true).
   */
  def items(): AkMongoCollection = {
    val coll = db.collection("items").right.get
    Seq("b" -> 2, "a" -> 1, "c" -> 3, "d" -> 4).foreach { case (name, n) =>
      assertEquals(Right(JsBoolean(true)), coll.insert(Json.obj("name" -> name, "n" -> n)))
    }
    coll
  }

  @Test def collectionLooksUpByName(): Unit =
    assertEquals("items", db.collection("items").right.get.collectionName)

  @Test def createsChecksAndDropsCollectionsAndDatabase(): Unit = {
    val coll = db.collection("items").right.get
    assertEquals(Right(false), coll.collectionExists())
    assertTrue(coll.createCollection().isRight)
    assertEquals(Right(true), db.collectionExists("items"))
    // Creating a collection that already exists is expected to fail with this message prefix.
    assertTrue(db.createCollection("items").left.get.as[String].startsWith("Can't create collection: "))
    assertEquals(Right(JsString("dropped")), coll.drop())
    assertEquals(Right(false), coll.collectionExists())
    db.createCollection("other")
    assertEquals(Right(JsString("Success drop")), db.dropSelf())
    assertEquals(Right(false), db.collectionExists("other"))
  }

  /**
   * Seeding already holds name "a", so a second "a" is refused once the unique index exists.
   */
  @Test def uniqueIndexRefusesDuplicate(): Unit = {
    val coll = items()
    assertEquals(Right(JsString("index created")), coll.createIndex("name_idx", List("name" -> 1), unique = true))
    val res = coll.insert(Json.obj("name" -> "a"))
    assertTrue(res.left.get.as[String].startsWith("Can't insert object: "))
  }

  @Test def findsDocsWithFilterSortAndLimit(): Unit = {
    // The filter n > 1 keeps b, c and d, the descending sort on n gives d, c, b, and the limit of
    // 2 leaves d, c.
    val docs = items().findAllDocs(Json.obj("n" -> Json.obj("$gt" -> 1)), Some(2), Some(Json.obj("n" -> -1)))
    assertEquals(List("d", "c"), docs.right.get.map(d => (d \ "name").as[String]))
  }

  @Test def findOneDocOnNoMatch(): Unit = {
    val coll = items()
    assertEquals(Left(JsString("not found")), coll.findOneDoc(Json.obj("name" -> "z")))
    assertEquals(Right(None), coll.findOneDocOpt(Json.obj("name" -> "z")))
    // With an empty filter and an ascending sort on n, the first document is "a".
    assertEquals("a", (coll.findOneDoc(Json.obj(), Some(Json.obj("n" -> 1))).right.get \ "name").as[String])
  }

  @Test def findsModelsThroughReads(): Unit = {
    val coll = items()
    assertEquals(Right(List(Item("a", 1), Item("b", 2))), coll.findAll[Item](Json.obj("n" -> Json.obj("$lt" -> 3)), sort = Some(Json.obj("n" -> 1))))
    assertEquals(Right(Item("c", 3)), coll.findOne[Item](Json.obj("name" -> "c")))
    assertEquals(Right(None), coll.findOneOpt[Item](Json.obj("name" -> "z")))
    // This document has no n, so Reads[Item] fails for it; findAll over everything then fails
    // because one element fails.
    coll.insert(Json.obj("name" -> "bad"))
    assertTrue(coll.findAll[Item](Json.obj()).isLeft)
    assertTrue(coll.findOne[Item](Json.obj("name" -> "bad")).isLeft)
    assertTrue(coll.findOneOpt[Item](Json.obj("name" -> "bad")).isLeft)
  }

  /**
   * 19.99 and 0.1 must read back unchanged, and the nested arrays, including the null and the
   * empty one, must keep their shape; the read-back document minus _id equals doc, so the "huge"
   * and "gone" fields are expected to be dropped on insert.
   */
  @Test def insertKeepsDecimalsAndNestedArrays(): Unit = {
    val coll = db.collection("items").right.get
    val doc = Json.obj("price" -> 19.99, "len" -> 0.1, "grid" -> Json.parse("[[1,2],[3,null],[]]"))
    assertEquals(Right(JsBoolean(true)), coll.insert(doc + ("huge" -> JsNumber(BigDecimal("1e400"))) + ("gone" -> JsNull)))
    assertEquals(Right(doc), coll.findOneDoc(Json.obj("len" -> 0.1)).right.map(_.as[JsObject] - "_id"))
  }

}
