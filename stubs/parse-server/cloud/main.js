// Stand-in for the app's Parse Cloud functions, written from their callers (SessionManager, TutorService, ServerTimeCache).
const tutors = require('./tutors.json');

const escapeRegex = s => String(s).replace(/[.*+?^${}()|[\]\\]/g, '\\$&');

// The account whose email matches, ignoring case (a stored address may hold uppercase letters).
const userByEmail = email => email
  ? new Parse.Query(Parse.User).matches('email', '^' + escapeRegex(email) + '$', 'i').first({ useMasterKey: true })
  : Promise.resolve(undefined);

// No result (undefined) reaches the Android SDK as null; a JSON null would reach it as JSONObject.NULL, which no String caller can take.

// "email" for a password account, else its auth provider ("facebook", "twitter", "anonymous"); no result when no account has the email.
Parse.Cloud.define('userType', async ({ params }) => {
  const user = await userByEmail(params.email);
  if (!user) return undefined;
  return Object.keys(user.get('authData') || {})[0] || 'email';
});

// The username of the account with this email, or no result.
Parse.Cloud.define('hasAccountForEmail', async ({ params }) => {
  const user = await userByEmail(params.email);
  return user ? user.get('username') : undefined;
});

// Tutors who teach for the app id.
const tutorsFor = appId => tutors.filter(t => t.apps.includes(appId));

Parse.Cloud.define('fetchTutors', ({ params }) => tutorsFor(params.id));

Parse.Cloud.define('areTutorsAvailable', ({ params }) => tutorsFor(params.id).length > 0);

Parse.Cloud.define('contactTutor', async ({ params, user }) => {
  const tutor = tutors.find(t => String(t.id) === params.tutorId);
  if (!tutor) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Tutor not found');
  for (const key of ['firstName', 'lastName', 'emailAddress', 'zipCode']) {
    if (!params[key]) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, key + ' is required');
  }
  const request = new Parse.Object('TutorContactRequest');
  for (const key of ['tutorId', 'tutorName', 'firstName', 'lastName', 'emailAddress', 'phone', 'zipCode', 'appName']) {
    request.set(key, params[key]);
  }
  if (user) request.set('user', user);
  request.setACL(user ? new Parse.ACL(user) : new Parse.ACL()); // readable by its sender only
  await request.save(null, { useMasterKey: true });
  return request.id;
});

Parse.Cloud.define('getServerTime', () => new Date());
