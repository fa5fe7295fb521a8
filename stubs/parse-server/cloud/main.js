// Cloud functions the app calls through ParseCloud.callFunctionInBackground.
// They work on the database with the master key; a missing param or an unknown yak is a Parse error.

// The same values as the app's string resources LikedPoints and DislikedPoints.
const LIKED_POINTS = 1;
const DISLIKED_POINTS = -1;
// getRange: the feed radii in km, smallest first, and how many yaks the radius must hold.
const RANGES = [20, 40, 80, 160, 320, 640];
const RANGE_MIN_YAKS = 10;

const master = { useMasterKey: true };

function need(request, ...names) {
  for (const name of names) {
    if (request.params[name] === undefined || request.params[name] === null) {
      throw new Parse.Error(Parse.Error.SCRIPT_FAILED, `missing param ${name}`);
    }
  }
  return request.params;
}

// A ParseGeoPoint param arrives as JSON: {__type: 'GeoPoint', latitude, longitude}.
function geoPoint(value) {
  return new Parse.GeoPoint(value.latitude, value.longitude);
}

function pointer(className, objectId) {
  return Parse.Object.extend(className).createWithoutData(objectId);
}

async function getYak(yakId) {
  try {
    return await new Parse.Query('yak').get(yakId, master);
  } catch (e) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `no yak ${yakId}`);
  }
}

// Cut as PostComment cuts a text for a notification.
function shortText(text) {
  text = text || '';
  return text.length > 10 ? text.substring(0, 7) + '...' : text;
}

function yaksNear(location, km) {
  return new Parse.Query('yak').withinKilometers('location', geoPoint(location), km, false);
}

Parse.Cloud.define('getRange', async (request) => {
  const { location } = need(request, 'userId', 'location');
  for (const km of RANGES) {
    if ((await yaksNear(location, km).count(master)) >= RANGE_MIN_YAKS) {
      return km;
    }
  }
  return RANGES[RANGES.length - 1];
});

Parse.Cloud.define('getHomeFeed', async (request) => {
  const { location, maxDistance } = need(request, 'userId', 'location', 'maxDistance');
  return yaksNear(location, Number(maxDistance)).descending('createdAt').limit(100).find(master);
});

async function vote(request, listName, delta, points, notificationType) {
  const { userId, userPostedId, yakId } = need(request, 'userId', 'userPostedId', 'yakId');
  const yak = await getYak(yakId);
  if ((yak.get('likes') || []).includes(userId) || (yak.get('dislikes') || []).includes(userId)) {
    return yak;
  }
  yak.addUnique(listName, userId);
  yak.increment('netlikes', delta);
  await yak.save(null, master);
  const poster = pointer('user', userPostedId);
  poster.increment('points', points);
  await poster.save(null, master);
  if (userId !== userPostedId) {
    const notice = new Parse.Object('notifications');
    notice.set({ type: notificationType, text: shortText(yak.get('yakText')), yakId: yak, userId: poster });
    await notice.save(null, master);
  }
  return yak;
}

Parse.Cloud.define('upVote', (request) => vote(request, 'likes', 1, LIKED_POINTS, 1));
Parse.Cloud.define('downVote', (request) => vote(request, 'dislikes', -1, DISLIKED_POINTS, 2));

Parse.Cloud.define('postComment', async (request) => {
  const { userId, yakId, commentText } = need(request, 'userId', 'yakId', 'commentText');
  const yak = await getYak(yakId);
  const comment = new Parse.Object('comment');
  comment.set({
    commentText, likes: [], dislikes: [], mTag: 0, nTag: 0, userId: pointer('user', userId), yakId: yak,
  });
  await comment.save(null, master);
  yak.increment('replies', 1);
  await yak.save(null, master);
  const poster = yak.get('userId');
  if (poster && poster.id !== userId) {
    const notice = new Parse.Object('notifications');
    notice.set({
      type: 3, userId: poster, commentText: shortText(commentText), commentId: comment,
      text: shortText(yak.get('yakText')), yakId: yak,
    });
    await notice.save(null, master);
  }
  return comment;
});

// The yak's "directMessages" in which the user takes part, with both users and the yak included.
async function dmList(request) {
  const { userId, yakId } = need(request, 'userId', 'yakId');
  const yak = await getYak(yakId);
  const user = pointer('user', userId);
  const initiated = new Parse.Query('directMessages').equalTo('userInitiatedId', user);
  const targeted = new Parse.Query('directMessages').equalTo('userTargetId', user);
  return Parse.Query.or(initiated, targeted)
    .equalTo('yakId', yak)
    .include('userInitiatedId')
    .include('userTargetId')
    .include('yakId')
    .find(master);
}

Parse.Cloud.define('getDMListForYak', dmList);
Parse.Cloud.define('getDMListForCommentScreen', dmList);

// The app's geo queries (whereWithinKilometers) come as $nearSphere with $maxDistance. On PostgreSQL
// parse-server then orders by distance and drops the query's own order, where Parse's MongoDB
// backend let the query's order win. Keep the query's order: same circle, no distance order.
Parse.Cloud.beforeFind('yak', (request) => {
  const query = request.query;
  const location = query._where.location;
  if (location && location.$nearSphere && location.$maxDistance !== undefined && query._order && query._order.length) {
    const near = location.$nearSphere;
    delete query._where.location;
    query.withinRadians('location', new Parse.GeoPoint(near.latitude, near.longitude), location.$maxDistance, false);
  }
});
