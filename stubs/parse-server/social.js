// Stand-in for the Twitter REST API (users/show), the Facebook Graph API (me, user by id, me/picture) and parse-server's twitter/facebook auth adapters, answering for identities a test registers.
const express = require('express');

const identities = new Map(); // "provider:id" -> identity
const find = (provider, match) => [...identities.values()].find(i => i.provider === provider && match(i));
const byToken = (provider, token) => find(provider, i => token && i.access_token === token);

const router = express.Router();

// A test registers an identity: {provider: "facebook"|"twitter", id, name, first_name, last_name, email, screen_name, picture, access_token}
router.post('/identity', express.json(), (req, res) => {
  const identity = req.body || {};
  if (!['facebook', 'twitter'].includes(identity.provider) || !identity.id) {
    return res.status(400).json({ error: 'provider (facebook or twitter) and id are required' });
  }
  identity.id = String(identity.id);
  identities.set(identity.provider + ':' + identity.id, identity);
  res.status(201).json(identity);
});

const answer = (res, identity, body) => identity ? res.json(body(identity)) : res.status(404).json({ error: 'unknown identity' });

router.get('/twitter/users/show.json', (req, res) =>
  answer(res, find('twitter', i => i.screen_name === req.query.screen_name), i => ({ id_str: i.id, name: i.name, screen_name: i.screen_name })));

router.get('/facebook/me', (req, res) =>
  answer(res, byToken('facebook', req.query.access_token), i => ({ id: i.id, name: i.name })));

router.get('/facebook/me/picture', (req, res) =>
  answer(res, byToken('facebook', req.query.access_token), i => ({ data: { url: i.picture, is_silhouette: !i.picture } })));

router.get('/facebook/:id', (req, res) => {
  const identity = byToken('facebook', req.query.access_token) && identities.get('facebook:' + req.params.id);
  const fields = String(req.query.fields || 'name').split(',');
  answer(res, identity, i => Object.fromEntries([['id', i.id], ...fields.map(f => [f, i[f]])]));
});

// parse-server auth adapter: authData must name a registered identity, and carry its token when it has one.
const adapter = (provider, tokenKey) => ({
  validateOptions() {
    this.beforeFind = null; // no app secret or consumer key to check, no token exchange with the real service
  },
  async validateAppId() {},
  async validateAuthData(authData) {
    const identity = identities.get(provider + ':' + authData.id);
    if (!identity || (identity.access_token && identity.access_token !== authData[tokenKey])) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, provider + ' auth is invalid for this user.');
    }
  },
});

module.exports = {
  router,
  auth: { facebook: { module: adapter('facebook', 'access_token') }, twitter: { module: adapter('twitter', 'auth_token') } },
};
