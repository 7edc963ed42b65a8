// Stand-in for the app's backend server, which is not available here: a small HTTP server on
// loopback holding its state in memory, seeded from stubs/server/data.json, answering each call
// the app makes by computing from that state. Media are served from stubs/server/media.
package com.cytelix.stub.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(private val dir: File) {
    class User(val uid: Int, val nickName: String, val avatarUrl: String, val phone: String)
    class Cover(val coverImgPath: String, val coverImgWidth: Int, val coverImgHeight: Int)
    class Video(
        val id: Int, val uid: Int, var title: String, var description: String, val videoPath: String,
        var coverImg: Cover, val playCount: Int, var favoriteds: Int, var commentCount: Int,
        val shareCount: Int, val totalTime: Int, val realWidth: Int, val realHeight: Int, val lastTimestamp: Long
    )
    class Follow(val uid: Int, val followUid: Int, val followedAt: Long, val viewedAt: Long)
    class Topic(val id: Int = 0, val name: String = "", val image11Path: String = "", var videoIds: List<Int> = emptyList(),
        val isAvailable: Boolean = true)
    class TopicJoin(val uid: Int, val topicId: Int, val joinedAt: Long, val viewedAt: Long)
    class Comment(val id: Long, val videoId: Int, val topCommentId: Long, val repliedCommentId: Long, val uid: Int, val content: String) {
        var praiseCount = 0
    }

    class RhythmTag(val tagId: Long, val tagName: String, val parentTagId: Long)
    class RhythmMusic(
        val musicId: String, val musicName: String, val tagIds: List<Long>, val speed: Int, val originType: Int,
        val coverUrl: String, val musicPath: String, val downloadUrl: String, val rhythmSdata: String, val duration: Long,
        val suggestRhythmStart: Long, val suggestRhythmEnd: Long
    )
    class RhythmProject(val projectId: String, val videoId: Int, val musicId: String, val speed: Int)

    private class ApiError(val code: Int, message: String) : Exception(message)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private lateinit var http: HttpServer
    private lateinit var executor: ExecutorService
    lateinit var baseUrl: String
        private set

    // State (guarded by lock)
    private val users = LinkedHashMap<Int, User>()
    private val videos = LinkedHashMap<Int, Video>()
    private val follows = ArrayList<Follow>()
    private val favorites = HashSet<Pair<Int, Int>>()          // (uid, videoId)
    private val topics = LinkedHashMap<Int, Topic>()
    private val topicSubscriptions = ArrayList<TopicJoin>()
    private val sessions = HashMap<String, Int>()              // token -> uid
    private val comments = LinkedHashMap<Long, Comment>()
    private val praises = HashSet<Pair<Int, Long>>()           // (uid, commentId)
    private val subscriptions = HashSet<Pair<Int, Int>>()      // (uid, subscribed uid)
    private val complaints = HashSet<Pair<Int, Int>>()         // (uid, videoId)
    private val reportList = ArrayList<Map<String, String>>()
    private val objects = HashMap<String, ByteArray>()             // object key -> bytes put
    private val stsTokens = HashSet<String>()                      // security tokens handed out
    private val viewStatus = HashMap<Int, Int>()                   // videoId -> visibility
    private val bgMusics = ArrayList<Map<String, String>>()        // background music list

    /** The bytes put under an object key of the upload bucket, or null. */
    fun storedObject(key: String): ByteArray? = synchronized(lock) { objects[key] }
    private val rhythmTags = ArrayList<RhythmTag>()
    private val rhythmMusic = LinkedHashMap<String, RhythmMusic>()
    private val rhythmProjects = LinkedHashMap<String, RhythmProject>()

    /** Every stored report: "path", "mid" and all its params. */
    val reports: List<Map<String, String>> get() = synchronized(lock) { reportList.toList() }

    /** Puts the state back to the seed: drops sessions, comments, praises, subscriptions and reports. */
    fun reset() = synchronized(lock) {
        val seed = JsonParser().parse(File(dir, "data.json").readText()).asJsonObject
        users.clear(); videos.clear(); follows.clear(); favorites.clear(); topics.clear(); topicSubscriptions.clear()
        sessions.clear(); comments.clear(); praises.clear(); reportList.clear(); subscriptions.clear(); complaints.clear()
        objects.clear(); stsTokens.clear(); viewStatus.clear(); bgMusics.clear()
        seed.getAsJsonArray("bgMusics")?.forEach { o -> bgMusics += o.asJsonObject.entrySet().associate { it.key to it.value.asString } }
        seed.getAsJsonArray("users").forEach { gson.fromJson(it, User::class.java).let { u -> users[u.uid] = u } }
        seed.getAsJsonArray("videos").forEach { gson.fromJson(it, Video::class.java).let { v -> videos[v.id] = v } }
        seed.getAsJsonArray("follows").forEach { follows += gson.fromJson(it, Follow::class.java) }
        seed.getAsJsonArray("favorites")?.forEach { val o = it.asJsonObject; favorites += o["uid"].asInt to o["videoId"].asInt }
        seed.getAsJsonArray("topics")?.forEach { gson.fromJson(it, Topic::class.java).let { t -> topics[t.id] = t } }
        seed.getAsJsonArray("topicSubscriptions")?.forEach { topicSubscriptions += gson.fromJson(it, TopicJoin::class.java) }
        seed.getAsJsonArray("comments")?.forEach { gson.fromJson(it, Comment::class.java).let { c -> comments[c.id] = c } }
        seed.getAsJsonArray("praises")?.forEach {
            val o = it.asJsonObject
            if (praises.add(o["uid"].asInt to o["commentId"].asLong)) comments[o["commentId"].asLong]?.let { c -> c.praiseCount++ }
        }
        val rhythm = JsonParser().parse(File(dir, "rhythm.json").readText()).asJsonObject
        rhythmTags.clear(); rhythmMusic.clear(); rhythmProjects.clear()
        rhythm.getAsJsonArray("tags").forEach { rhythmTags += gson.fromJson(it, RhythmTag::class.java) }
        rhythm.getAsJsonArray("music").forEach { gson.fromJson(it, RhythmMusic::class.java).let { m -> rhythmMusic[m.musicId] = m } }
        rhythm.getAsJsonArray("projects").forEach { gson.fromJson(it, RhythmProject::class.java).let { p -> rhythmProjects[p.projectId] = p } }
        drafts.clear(); materials.clear(); projects.clear()
        seed.getAsJsonArray("drafts")?.forEach { gson.fromJson(it, Draft::class.java).let { d -> drafts[d.draftboxId] = d } }
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /** A draft of the draft box; owner is "u<uid>" for a logged-in user, else "m<mid>". */
    class Draft(val draftboxId: String, val owner: String, var title: String, var coverUrl: String, var sdata: String,
                var dataVersionCode: Int, var updateTimestamp: Long)
    class Project(val projectId: String, val owner: String, val draftboxId: String, var sdata: String, var fromScene: Int)
    private val drafts = LinkedHashMap<String, Draft>()
    private val materials = LinkedHashMap<String, Map<String, String>>()
    private val projects = LinkedHashMap<String, Project>()

    fun draft(draftboxId: String): Draft? = synchronized(lock) { drafts[draftboxId] }
    fun project(projectId: String): Project? = synchronized(lock) { projects[projectId] }
    val materialCount: Int get() = synchronized(lock) { materials.size }

    private fun draftJson(d: Draft, withData: Boolean = false) = linkedMapOf<String, Any>("draftboxId" to d.draftboxId, "title" to d.title,
        "coverUrl" to if (d.coverUrl.isEmpty()) "" else url(d.coverUrl), "dataVersionCode" to d.dataVersionCode, "updateTimestamp" to d.updateTimestamp).apply {
        if (withData) put("sdata", d.sdata)
    }

    private fun url(path: String) = if (path.startsWith("http")) path else baseUrl + path.removePrefix("/")

    private fun userJson(u: User) = linkedMapOf<String, Any>("uid" to u.uid, "nickName" to u.nickName, "avatarUrl" to url(u.avatarUrl))

    /** A topic with its member count and the caller's subscribeStatus (1 joined). */
    private fun topicJson(t: Topic, me: Int?) = linkedMapOf<String, Any>("id" to t.id, "name" to t.name,
        "isAvailable" to t.isAvailable, "image11Path" to url(t.image11Path),
        "participantNum" to topicSubscriptions.count { it.topicId == t.id },
        "subscribeStatus" to if (topicSubscriptions.any { it.uid == me && it.topicId == t.id }) 1 else 0)

    private fun videoJson(v: Video, me: Int?, recommendId: String = "", recommendLogVO: String = "") = linkedMapOf(
        "id" to v.id, "uid" to v.uid, "title" to v.title, "description" to v.description, "videoPath" to url(v.videoPath),
        "coverImg" to linkedMapOf("coverImgPath" to url(v.coverImg.coverImgPath), "coverImgWidth" to v.coverImg.coverImgWidth,
            "coverImgHeight" to v.coverImg.coverImgHeight),
        "playCount" to v.playCount, "favoriteds" to v.favoriteds, "favorited" to (me != null && (me to v.id) in favorites),
        "commentCount" to v.commentCount, "shareCount" to v.shareCount, "totalTime" to v.totalTime,
        "realWidth" to v.realWidth, "realHeight" to v.realHeight, "lastTimestamp" to v.lastTimestamp,
        "recommendId" to recommendId, "recommendLogVO" to recommendLogVO, "abInfoData" to "",
        "topicInfo" to topics.values.firstOrNull { v.id in it.videoIds }?.let { topicJson(it, me) },
        "user" to users[v.uid]?.let { u ->
            userJson(u).apply {
                put("followed", follows.any { it.uid == me && it.followUid == u.uid })
                put("subscribeStatus", if ((me ?: 0) to u.uid in subscriptions) 1 else 0)
            }
        }, "viewStatus" to (viewStatus[v.id] ?: 1)
    ).apply {
        rhythmProjects.values.firstOrNull { it.videoId == v.id }?.let { p -> put("produceProjectDataV2", linkedMapOf("projectId" to p.projectId,
            "canReproduce" to 1, "rhythmMusicFlag" to 1, "rhythmMusicName" to rhythmMusic[p.musicId]?.musicName.orEmpty())) }
    }

    private fun musicJson(m: RhythmMusic) = linkedMapOf<String, Any>(
        "musicId" to m.musicId, "musicName" to m.musicName, "coverUrl" to url(m.coverUrl), "musicPath" to url(m.musicPath),
        "downloadUrl" to url(m.downloadUrl), "rhythmSdata" to m.rhythmSdata, "speed" to m.speed, "originType" to m.originType,
        "duration" to m.duration, "suggestRhythmStart" to m.suggestRhythmStart, "suggestRhythmEnd" to m.suggestRhythmEnd
    )

    /** A comment as the list shows it, with the viewer's praise; replies carry their top comment. */
    private fun commentJson(c: Comment, me: Int?) = linkedMapOf<String, Any?>(
        "id" to c.id.toString(), "videoId" to c.videoId, "content" to c.content, "uid" to c.uid,
        "nickName" to users[c.uid]?.nickName, "avatarUrl" to users[c.uid]?.let { url(it.avatarUrl) },
        "praise" to if ((me ?: 0) to c.id in praises) 1 else 0, "praiseCount" to c.praiseCount
    ).apply {
        if (c.topCommentId != 0L) { put("topCommentId", c.topCommentId.toString()); put("repliedCommentId", c.repliedCommentId.toString()) }
    }

    private fun <T> List<T>.page(pageNum: Int, pageSize: Int): List<T> =
        drop((pageNum.coerceAtLeast(1) - 1) * pageSize).take(pageSize.coerceAtLeast(0))

    /** Answers one API call from the state; the result is the envelope's data. */
    private fun api(path: String, p: Map<String, String>, mid: String, token: String): Any? {
        val me = sessions[token]
        fun login() = me ?: throw ApiError(401, "请先登录")
        fun int(name: String, default: Int? = null) = p[name]?.trim()?.takeIf { it.isNotEmpty() }?.toIntOrNull()
            ?: default ?: throw ApiError(400, "参数错误")
        fun long(name: String, default: Long? = null) = p[name]?.trim()?.takeIf { it.isNotEmpty() }?.toLongOrNull()
            ?: default ?: throw ApiError(400, "参数错误")
        fun video(id: Int) = videos[id] ?: throw ApiError(404, "视频不存在")
        fun comment(id: Long) = comments[id] ?: throw ApiError(404, "评论不存在")
        fun topic(id: Int) = topics[id] ?: throw ApiError(404, "话题不存在")
        fun text(name: String) = p[name]?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "内容不能为空")
        val newest = compareByDescending<Video> { it.lastTimestamp }.thenByDescending { it.id }

        if (path.startsWith("/report/")) {
            reportList += LinkedHashMap(p).apply { put("path", path); put("mid", mid) }
            return ""
        }
        return when (path) {
            "/video/getVideosById" -> p["videoIds"].orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
                .mapNotNull { videos[it] }.map { videoJson(it, me) }
            "/video/detail" -> videoJson(video(int("videoId")), me)
            "/community/homeRecommendList" -> {
                val pageNum = int("pageNum", 1)
                // Videos this device marked as not interesting are left out.
                val hated = reportList.filter { it["path"] == "/report/videoAction" && it["action"] == "videoHated" && it["mid"] == mid }
                    .mapNotNull { it["videoId"]?.toIntOrNull() }.toSet()
                videos.values.filter { it.id !in hated }.sortedWith(compareByDescending<Video> { it.playCount }.thenByDescending { it.id })
                    .withIndex().toList().page(pageNum, 10)
                    .map { (i, v) -> videoJson(v, me, "rec-${v.id}", gson.toJson(mapOf("page" to pageNum, "pos" to i))) }
            }
            "/community/followList" -> {
                val uid = login()
                val followed = follows.filter { it.uid == uid }.map { it.followUid }.toSet()
                videos.values.filter { it.uid in followed }.sortedWith(newest)
                    .page(int("pageNum", 1), int("pageSize", 10)).map { videoJson(it, me) }
            }
            "/community/followUserList" -> {
                val uid = login()
                follows.filter { it.uid == uid }.sortedByDescending { it.followedAt }.page(int("pageNum", 1), 30).mapNotNull { f ->
                    val u = users[f.followUid] ?: return@mapNotNull null
                    val update = videos.values.any { it.uid == u.uid && it.lastTimestamp > f.viewedAt }
                    userJson(u).apply { put("hasUpdate", if (update) 1 else 0) }
                }
            }
            "/user/latelyVideos" -> {
                val uid = int("uid")
                val cursor = long("cursor", 0)
                videos.values.filter { it.uid == uid && (cursor == 0L || it.lastTimestamp < cursor) }
                    .sortedWith(newest).take(int("pageSize", 10)).map { videoJson(it, me) }
            }
            "/user/oneKeyLogin" -> {
                val phone = Regex("pns-(\\d{4,20})").matchEntire(p["loginToken"].orEmpty())?.groupValues?.get(1)
                    ?: throw ApiError(1, "登录失败")
                val user = users.values.firstOrNull { it.phone == phone } ?: User(
                    (users.keys.maxOrNull() ?: 0) + 1, "用户" + phone.takeLast(4), "media/avatar.png", phone
                ).also { users[it.uid] = it }
                val newToken = UUID.randomUUID().toString().replace("-", "")
                sessions[newToken] = user.uid
                userJson(user).apply { put("token", newToken) }
            }
            "/video/favorite", "/video/unFavorite" -> {
                val uid = login()
                val v = video(int("videoId"))
                if (path == "/video/favorite") { if (favorites.add(uid to v.id)) v.favoriteds++ }
                else if (favorites.remove(uid to v.id)) v.favoriteds = (v.favoriteds - 1).coerceAtLeast(0)
                ""
            }
            "/comment/send" -> {
                val u = users.getValue(login())
                val v = video(int("videoId"))
                val c = Comment((comments.keys.maxOrNull() ?: 0) + 1, v.id, 0, 0, u.uid, text("content"))
                comments[c.id] = c
                v.commentCount++
                linkedMapOf("id" to c.id.toString(), "videoId" to v.id, "content" to c.content, "uid" to u.uid,
                    "nickName" to u.nickName, "avatarUrl" to url(u.avatarUrl), "praise" to 0, "praiseCount" to 0)
            }
            "/comment/sendSecond" -> {
                val u = users.getValue(login())
                val top = comment(long("topCommentId"))
                val replied = comment(long("repliedCommentId", top.id))
                val c = Comment((comments.keys.maxOrNull() ?: 0) + 1, top.videoId, top.id, replied.id, u.uid, text("content"))
                comments[c.id] = c
                videos[c.videoId]?.let { it.commentCount++ }
                linkedMapOf("id" to c.id.toString(), "topCommentId" to top.id.toString(), "repliedCommentId" to replied.id.toString(),
                    "content" to c.content, "uid" to u.uid, "nickName" to u.nickName, "praise" to 0, "praiseCount" to 0)
            }
            "/comment/list" -> {
                val v = video(int("videoId"))
                comments.values.filter { it.videoId == v.id && it.topCommentId == 0L }.sortedByDescending { it.id }
                    .page(int("pageNum", 1), 20).map { c ->
                        commentJson(c, me).apply {
                            put("secondComments", comments.values.filter { it.topCommentId == c.id }.map { commentJson(it, me) })
                        }
                    }
            }
            "/comment/praise" -> {
                // praise is the comment's state before the tap: the call toggles it.
                val uid = login()
                val c = comment(long("commentId"))
                if (int("praise") != 1) { if (praises.add(uid to c.id)) c.praiseCount++ }
                else if (praises.remove(uid to c.id)) c.praiseCount--
                ""
            }
            "/user/follow", "/user/unFollow" -> {
                val uid = login()
                val other = users[int("uid")]?.uid ?: throw ApiError(404, "用户不存在")
                if (path == "/user/follow") {
                    if (follows.none { it.uid == uid && it.followUid == other }) {
                        follows += Follow(uid, other, System.currentTimeMillis(), System.currentTimeMillis())
                    }
                } else {
                    follows.removeAll { it.uid == uid && it.followUid == other }
                    subscriptions -= uid to other
                }
                ""
            }
            "/user/subscribe", "/user/unSubscribe" -> {
                val uid = login()
                val other = users[int("uid")]?.uid ?: throw ApiError(404, "用户不存在")
                if (path == "/user/subscribe") subscriptions += uid to other else subscriptions -= uid to other
                ""
            }
            "/video/report" -> {
                complaints += login() to video(int("videoId")).id
                ""
            }
            "/community/topicSubscribe", "/community/topicUnSubscribe" -> {
                val uid = login()
                val topic = topic(int("topicId"))
                val joined = topicSubscriptions.any { it.uid == uid && it.topicId == topic.id }
                // A join keeps its first time; the view time starts at the join.
                if (path == "/community/topicUnSubscribe") topicSubscriptions.removeAll { it.uid == uid && it.topicId == topic.id }
                else if (!joined) System.currentTimeMillis().let { topicSubscriptions += TopicJoin(uid, topic.id, it, it) }
                ""
            }
            "/community/hotTopicList" -> topics.values
                .sortedWith(compareByDescending<Topic> { t -> topicSubscriptions.count { it.topicId == t.id } }.thenBy { it.id })
                .page(int("pageNum", 1), 10).map { topicJson(it, me) }
            "/community/mySubscribedTopicList" -> {
                val uid = login()
                topicSubscriptions.filter { it.uid == uid }.sortedByDescending { it.joinedAt }.page(int("pageNum", 1), 30).mapNotNull { j ->
                    val t = topics[j.topicId] ?: return@mapNotNull null
                    val update = t.videoIds.any { (videos[it]?.lastTimestamp ?: 0) > j.viewedAt }
                    topicJson(t, uid).apply { put("hasUpdate", if (update) 1 else 0) }
                }
            }
            "/community/mySubscribedList" -> {
                val uid = login()
                val joined = topicSubscriptions.filter { it.uid == uid }.mapNotNull { topics[it.topicId] }.flatMap { it.videoIds }.toSet()
                videos.values.filter { it.id in joined }.sortedWith(newest)
                    .page(int("pageNum", 1), int("pageSize", 10)).map { videoJson(it, me) }
            }
            "/community/topicNewList" -> topic(int("topicId")).videoIds.mapNotNull { videos[it] }.sortedWith(newest)
                .page(int("pageNum", 1), int("pageSize", 10)).map { videoJson(it, me) }
            "/music/bgMusicList" -> bgMusics.map { m ->
                linkedMapOf("musicId" to m["musicId"], "musicName" to m["musicName"], "musicPath" to url(m["musicPath"].orEmpty()))
            }
            "/upload/ossToken" -> {
                login()
                val key = (if (int("fileType") == 1) "video/" else "image/") + UUID.randomUUID() + (if (int("fileType") == 1) ".mp4" else ".png")
                val token = UUID.randomUUID().toString()
                stsTokens += token
                linkedMapOf("fileName" to key, "bucketName" to BUCKET, "endpoint" to baseUrl.removeSuffix("/"),
                    "accessKeyId" to "STS." + UUID.randomUUID().toString().replace("-", ""),
                    "accessKeySecret" to UUID.randomUUID().toString().replace("-", ""), "securityToken" to token)
            }
            "/video/send" -> {
                val uid = login()
                val key = text("videoPath")
                if (key !in objects) throw ApiError(400, "视频文件不存在")
                val cover = p["coverImgPath"].orEmpty().takeIf { it in objects }?.let { "$BUCKET/$it" } ?: ""
                val topic = p["topicId"]?.let { topic(it.toInt()) }
                val v = Video((videos.keys.maxOrNull() ?: 0) + 1, uid, p["title"].orEmpty(), p["description"].orEmpty(),
                    "$BUCKET/$key", Cover(cover, int("realWidth", 0), int("realHeight", 0)), 0, 0, 0, 0, int("totalTime", 0),
                    int("realWidth", 0), int("realHeight", 0), System.currentTimeMillis())
                videos[v.id] = v
                topic?.let { it.videoIds = it.videoIds + v.id }
                videoJson(v, uid)
            }
            "/video/update" -> {
                val uid = login()
                val v = video(int("videoId"))
                if (v.uid != uid) throw ApiError(403, "无权修改")
                v.title = p["title"] ?: v.title
                v.description = p["description"] ?: v.description
                p["coverImgPath"]?.takeIf { it.isNotEmpty() && !it.startsWith("$BUCKET/") }?.let {
                    if (it !in objects) throw ApiError(400, "封面文件不存在")
                    v.coverImg = Cover("$BUCKET/$it", v.coverImg.coverImgWidth, v.coverImg.coverImgHeight)
                }
                viewStatus[v.id] = int("viewStatus", viewStatus[v.id] ?: 1)
                videoJson(v, uid)
            }
            "/create/listRhythmMusicTag" -> rhythmTags.filter { it.parentTagId == long("parentTagId", 0) }
            "/create/listRhythmMusic" -> rhythmMusic.values.filter { long("tagId") in it.tagIds }
                .page(int("pageNum", 1), int("pageSize", 20)).map { musicJson(it) }
            "/create/getRhythmMusicData" -> musicJson(rhythmMusic[p["musicId"]] ?: throw ApiError(404, "音乐不存在"))
            "/create/getProjectRhythmMusicInfo" -> {
                val project = rhythmProjects[p["projectId"]] ?: throw ApiError(404, "项目不存在")
                linkedMapOf("rhythmMusicData" to rhythmMusic[project.musicId]?.let { musicJson(it).apply { put("speed", project.speed) } },
                    "rhythmMusicSpeed" to project.speed, "projectId" to project.projectId)
            }
            "/draft/save" -> {
                val owner = me?.let { "u$it" } ?: "m$mid"
                val now = maxOf(System.currentTimeMillis(), (drafts.values.maxOfOrNull { it.updateTimestamp } ?: 0) + 1)
                val id = p["draftboxId"]?.takeIf { it.isNotBlank() }
                val d = if (id == null) {
                    val n = drafts.values.count { it.owner == owner } + 1
                    Draft("d${nextId.incrementAndGet()}", owner, p["title"]?.takeIf { it.isNotBlank() } ?: "我的视频想法$n", p["coverUrl"].orEmpty(),
                        p["sdata"].orEmpty(), 1, now).also { drafts[it.draftboxId] = it }
                } else {
                    drafts[id]?.takeIf { it.owner == owner }?.apply {
                        p["title"]?.takeIf { it.isNotBlank() }?.let { title = it }
                        p["coverUrl"]?.takeIf { it.isNotBlank() }?.let { coverUrl = it }
                        sdata = p["sdata"] ?: sdata
                        dataVersionCode++
                        updateTimestamp = now
                    } ?: throw ApiError(404, "草稿不存在")
                }
                draftJson(d)
            }
            "/draft/list" -> {
                val owner = me?.let { "u$it" } ?: "m$mid"
                drafts.values.filter { it.owner == owner }.sortedByDescending { it.updateTimestamp }.map { draftJson(it) }
            }
            "/draft/get" -> drafts[p["draftboxId"]]?.takeIf { it.owner == (me?.let { "u$it" } ?: "m$mid") }
                ?.let { draftJson(it, true) } ?: throw ApiError(404, "草稿不存在")
            "/material/save" -> {
                val id = "m${nextId.incrementAndGet()}"
                materials[id] = mapOf("materialUrl" to text("materialUrl"), "materialType" to p["materialType"].orEmpty(),
                    "contentMd5" to p["contentMd5"].orEmpty())
                id
            }
            "/project/save" -> {
                val owner = me?.let { "u$it" } ?: "m$mid"
                val id = p["projectId"]?.takeIf { it.isNotBlank() }
                val project = if (id == null) Project("p${nextId.incrementAndGet()}", owner, text("draftboxId"), p["sdata"].orEmpty(), int("fromScene", 0))
                    .also { projects[it.projectId] = it }
                else projects[id]?.takeIf { it.owner == owner }?.apply { sdata = p["sdata"] ?: sdata } ?: throw ApiError(404, "作品不存在")
                project.projectId
            }
            "/project/update" -> {
                val project = projects[p["projectId"]] ?: throw ApiError(404, "作品不存在")
                project.fromScene = int("fromScene", project.fromScene)
                ""
            }
            else -> throw ApiError(404, "接口不存在")
        }
    }

    private fun params(ex: HttpExchange): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        fun form(s: String?) = s.orEmpty().split("&").filter { it.isNotEmpty() }.forEach {
            val k = it.substringBefore("=")
            out[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.trimStart().startsWith("{")) {
            JsonParser().parse(body).asJsonObject.entrySet().forEach { (k, v) ->
                out[k] = if (v.isJsonPrimitive) v.asString else v.toString()
            }
        } else form(body)
        return out
    }

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.path
        if (path.startsWith("/media/")) media(ex, path.removePrefix("/media/"))
        else if (path.startsWith("/$BUCKET/")) storeObject(ex, path.removePrefix("/$BUCKET/"))
        else answer(ex, path)
    } finally {
        ex.close()
    }

    private fun answer(ex: HttpExchange, path: String) {
        val (code, msg, data) = try {
            val p = params(ex)
            val mid = ex.requestHeaders.getFirst("mid").orEmpty()
            val token = ex.requestHeaders.getFirst("token").orEmpty()
            Triple(0, "", synchronized(lock) { api(path, p, mid, token) })
        } catch (e: ApiError) {
            Triple(e.code, e.message.orEmpty(), null)
        } catch (e: Exception) {
            Triple(500, "服务器错误: $e", null)
        }
        val bytes = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
            .toJson(linkedMapOf("code" to code, "msg" to msg, "data" to data)).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun media(ex: HttpExchange, name: String) {
        val file = File(dir, "media/$name")
        if (name.contains("/") || name.contains("..") || !file.isFile) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
            "mp4" -> "video/mp4"; "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "aac" -> "audio/aac"; else -> "application/octet-stream"
        }
        val all = file.readBytes()
        // Simple single "bytes=a-b" range support, for players that ask for parts.
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
        var bytes = all
        var status = 200
        if (range != null && all.isNotEmpty()) {
            val (a, b) = range.destructured
            val start = if (a.isEmpty()) (all.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
            val end = if (a.isEmpty() || b.isEmpty()) all.size - 1 else minOf(b.toInt(), all.size - 1)
            if (start <= end && start < all.size) {
                bytes = all.copyOfRange(start, end + 1)
                status = 206
                ex.responseHeaders.add("Content-Range", "bytes $start-$end/${all.size}")
            }
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", bytes.size.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    /**
     * The object store of uploads (path-style, bucket BUCKET): a PUT signed with a security token
     * handed out by /upload/ossToken stores the body under its key; a GET gives it back.
     */
    private fun storeObject(ex: HttpExchange, key: String) {
        if (ex.requestMethod == "PUT") {
            val body = ex.requestBody.readBytes()
            // Only the x-oss-security-token header is checked here, and only for having been
            // handed out by /upload/ossToken. A real OSS server also verifies the request's
            // Authorization signature against the access key pair. The accessKeyId and
            // accessKeySecret made in /upload/ossToken are never stored, so a PUT with any
            // signature, or none, is accepted as long as the token matches.
            val allowed = synchronized(lock) { ex.requestHeaders.getFirst("x-oss-security-token") in stsTokens }
            if (!allowed) {
                ex.sendResponseHeaders(403, -1)
                return
            }
            // The body is stored as sent. A Content-MD5 header is not compared with it, whereas
            // OSS rejects a PUT whose body does not match that header.
            synchronized(lock) { objects[key] = body }
            val md5 = java.security.MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02X".format(it) }
            ex.responseHeaders.add("ETag", "\"$md5\"")
            ex.responseHeaders.add("x-oss-request-id", UUID.randomUUID().toString())
            ex.sendResponseHeaders(200, -1)
            return
        }
        val bytes = synchronized(lock) { objects[key] }
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        // The type comes from the key's ending alone, not from the Content-Type sent with the PUT,
        // which OSS keeps and gives back on GET. Any key not ending in .mp4 is served as
        // image/png.
        ex.responseHeaders.add("Content-Type", if (key.endsWith(".mp4")) "video/mp4" else "image/png")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        /** The bucket that uploads go to. */
        const val BUCKET = "media-upload"

        /** Ids of drafts, materials and projects; never given twice, also after a restart. */
        private val nextId = java.util.concurrent.atomic.AtomicLong()

        /** Starts the server on 127.0.0.1:[port] (0 = any free port), state seeded from [dir]/data.json. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dir: File = File("stubs/server")): StubServer = StubServer(dir).apply {
            reset()
            http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            http.executor = executor
            http.createContext("/") { handle(it) }
            http.start()
            baseUrl = "http://127.0.0.1:${http.address.port}/"
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println(server.baseUrl)
            Thread.currentThread().join()
        }
    }
}
